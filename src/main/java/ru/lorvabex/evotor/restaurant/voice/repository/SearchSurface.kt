package ru.lorvabex.evotor.restaurant.voice.repository

import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer
import ru.lorvabex.evotor.restaurant.voice.util.TokenSignificance

/**
 * Precomputed text surfaces for one menu item:
 * - [normalized] is the normalized text
 * - [squashed] is the normalized text in squashed form
 * - [significantTokens] are the significant tokens of the normalized text
 */
data class SearchSurface(
    val normalized: String,
    val squashed: String,
    val significantTokens: List<String>
) {
    companion object {
        /**
         * The significant tokens are filtered from the tokenized normalized text, so they keep
         * their order and any duplicates. The squashed form is also derived from the normalized
         * text, not from the raw value.
         */
        fun from(rawValue: String): SearchSurface {
            val normalized = TextNormalizer.normalize(rawValue)
            val tokens = TextNormalizer.tokenizeNormalized(normalized)
            val squashed = TextNormalizer.squashNormalized(normalized)
            val significantTokens = tokens.filter(TokenSignificance::isSignificantToken)

            return SearchSurface(
                normalized = normalized,
                squashed = squashed,
                significantTokens = significantTokens
            )
        }
    }
}
