/*
 * Pairs a normalized token with its zero-based position in the utterance.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

data class UtteranceToken(
    val index: Int,
    val normalized: String,
)
