/*
 * Decides whether a token matters for matching: all-digit tokens always count, while blank tokens,
 * single characters and the listed prepositions and unit abbreviations do not.
 */
package ru.lorvabex.evotor.restaurant.voice.util

internal object TokenSignificance {
    private val weakTokens = setOf(
        "а",
        "в",
        "во",
        "и",
        "или",
        "к",
        "на",
        "по",
        "с",
        "со",
        "без",
        "для",
        "из",
        "под",
        "при",
        "шт",
        "мл",
        "гр",
        "г",
        "кг",
        "л",
    )

    fun isSignificantToken(token: String): Boolean =
        token.isNotBlank() &&
            (token.all(Char::isDigit) || token.length > 1 && token !in weakTokens)
}
