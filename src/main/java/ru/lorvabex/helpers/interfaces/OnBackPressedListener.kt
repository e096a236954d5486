/*
 * Callback for back presses that returns a Boolean to its caller.
 */
package ru.lorvabex.helpers.interfaces

interface OnBackPressedListener {

    fun onBackPressed(): Boolean
}
