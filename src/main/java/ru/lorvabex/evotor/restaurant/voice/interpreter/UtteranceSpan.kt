/*
 * Gives one role to a half-open token range, along with its text.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

data class UtteranceSpan(
    val startToken: Int,
    val endTokenExclusive: Int,
    val role: UtteranceSpanRole,
    val text: String,
)
