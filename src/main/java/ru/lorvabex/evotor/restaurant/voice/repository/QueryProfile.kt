/*
 * Precomputes the parts of a search query that scoring compares against each menu surface:
 * normalized and squashed text, significant tokens and a per-token weight, plus the total and
 * average of those weights.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer
import ru.lorvabex.evotor.restaurant.voice.util.TokenSignificance

internal data class QueryProfile(
    val normalized: String,
    val squashed: String,
    val significantTokens: List<String>,
    val tokenWeights: Map<String, Double>
) {
    val totalSignificantWeight: Double = significantTokens.sumOf(::queryTokenWeight)
    /**
     * An empty token list gives 0.0, which falls below the scorer's 0.70 specificity threshold.
     */
    val averageSignificantWeight: Double = if (significantTokens.isNotEmpty()) {
        totalSignificantWeight / significantTokens.size.toDouble()
    } else {
        0.0
    }

    fun queryTokenWeight(token: String): Double = tokenWeights[token] ?: 1.0

    companion object {
        fun from(normalized: String, tokenFrequencies: Map<String, Int>): QueryProfile {
            val significantTokens = TextNormalizer.tokenizeNormalized(normalized).filter(TokenSignificance::isSignificantToken)
            // A token counted 4 times gets weight 0.5, and an unknown token gets 1.0. Duplicates
            // share one map key, but each occurrence counts in the total.
            val tokenWeights = significantTokens.associateWith { token ->
                MenuSearchScorer.TokenMatcher.inverseSqrtWeight(tokenFrequencies[token] ?: 1)
            }
            return QueryProfile(
                normalized = normalized,
                squashed = TextNormalizer.squashNormalized(normalized),
                significantTokens = significantTokens,
                tokenWeights = tokenWeights
            )
        }
    }
}
