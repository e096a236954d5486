/*
 * Holds a user field's id, title and one of three value kinds.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.designer

class UserFieldConfiguration(val uuid: String, val title: String, val type: Type) {
	enum class Type {TIME, TEXT, DATE}
}
