/*
 * Puts text into one comparable form: normalize lowercases, folds ё to е, turns every character
 * that is not a letter or digit into a space and collapses runs of spaces. The tokenize and squash
 * helpers expect that normalized form.
 */
package ru.lorvabex.evotor.restaurant.voice.util

import java.util.Locale

object TextNormalizer {
    private val punctuationRegex = Regex("[^\\p{L}\\p{Nd}]")
    private val whitespaceRegex = Regex("\\s+")

    fun normalize(input: String): String {
        if (input.isBlank()) return ""
        return input
            .lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .replace(punctuationRegex, " ")
            .let(::collapseWhitespace)
    }

    fun tokenize(input: String): List<String> = tokenizeNormalized(normalize(input))

    /**
     * Gives an empty list for empty input, since splitting an empty string would yield one empty
     * token.
     */
    fun tokenizeNormalized(normalized: String): List<String> =
        normalized
            .takeIf { it.isNotEmpty() }
            ?.split(" ")
            .orEmpty()

    fun squashNormalized(normalized: String): String =
        normalized.filterNot { it.isWhitespace() }

    fun collapseWhitespace(input: String): String =
        input
            .replace(whitespaceRegex, " ")
            .trim()
}
