/*
 * Lists the span roles; only the COMMAND_ entries map to clause actions.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

enum class UtteranceSpanRole {
    FILLER,
    COMMAND_ADD,
    COMMAND_REMOVE,
    COMMAND_REMOVE_LAST,
    COMMAND_REPLACE,
    COMMAND_DUPLICATE,
    COMMAND_CLEAR,
    COMMAND_COMPLETE,
    QUANTITY,
    DELIMITER,
    REPLACE_SEPARATOR,
    UNKNOWN,
}
