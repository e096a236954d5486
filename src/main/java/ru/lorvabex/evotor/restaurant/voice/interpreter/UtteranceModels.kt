/*
 * Maps each command span role to its clause action and every other role to null, which is how
 * toClauseFrame separates command spans from the rest.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

internal fun UtteranceSpanRole.toClauseActionType(): ClauseActionType? = when (this) {
    UtteranceSpanRole.COMMAND_ADD -> ClauseActionType.ADD
    UtteranceSpanRole.COMMAND_REMOVE -> ClauseActionType.REMOVE
    UtteranceSpanRole.COMMAND_REMOVE_LAST -> ClauseActionType.REMOVE_LAST
    UtteranceSpanRole.COMMAND_REPLACE -> ClauseActionType.REPLACE
    UtteranceSpanRole.COMMAND_DUPLICATE -> ClauseActionType.DUPLICATE
    UtteranceSpanRole.COMMAND_CLEAR -> ClauseActionType.CLEAR
    UtteranceSpanRole.COMMAND_COMPLETE -> ClauseActionType.COMPLETE
    // Because the when is exhaustive, any new role must be placed here before the code compiles.
    UtteranceSpanRole.FILLER,
    UtteranceSpanRole.QUANTITY,
    UtteranceSpanRole.DELIMITER,
    UtteranceSpanRole.REPLACE_SEPARATOR,
    UtteranceSpanRole.UNKNOWN -> null
}
