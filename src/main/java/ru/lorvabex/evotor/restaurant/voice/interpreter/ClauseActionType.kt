/*
 * The clause actions that ClauseActionResolver chooses between.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

internal enum class ClauseActionType {
    ADD,
    REMOVE,
    REMOVE_LAST,
    REPLACE,
    DUPLICATE,
    CLEAR,
    COMPLETE
}
