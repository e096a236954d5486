/*
 * Bundles one parsed clause's optional action and quantity with its utterance spans, kept in
 * separate lists by role.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

internal data class ParsedClauseFrame(
    val action: ClauseActionType?,
    val quantity: Int?,
    val commandSpans: List<UtteranceSpan>,
    val delimiterSpans: List<UtteranceSpan>,
    val replaceSeparatorSpans: List<UtteranceSpan>,
    val fillerSpans: List<UtteranceSpan>,
    val unknownSpans: List<UtteranceSpan>,
) {
    /**
     * Also true when commandSpans is empty.
     */
    fun hasOnlyAddCommands(): Boolean =
        commandSpans.all { it.role == UtteranceSpanRole.COMMAND_ADD }
}
