/*
 * Pairs a marker phrase with the utterance span role it stands for.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

internal data class CommandMarkerPattern(
    val role: UtteranceSpanRole,
    val phrase: MarkerPhrase
)
