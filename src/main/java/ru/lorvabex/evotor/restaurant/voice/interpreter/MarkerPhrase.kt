/*
 * A marker's full text together with its word tokens, used for fuzzy matching.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

internal data class MarkerPhrase(
    val text: String,
    val tokens: List<String>
)
