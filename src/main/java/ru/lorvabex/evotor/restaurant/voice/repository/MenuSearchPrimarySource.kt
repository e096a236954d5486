/*
 * Names which matching stage produced a menu search result: exact, contains, token or fuzzy.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

enum class MenuSearchPrimarySource {
    EXACT,
    CONTAINS,
    TOKEN,
    FUZZY
}
