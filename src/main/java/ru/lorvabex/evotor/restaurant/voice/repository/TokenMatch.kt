/*
 * Holds the outcome of comparing a query with a found name token by token: the matched, missing
 * and extra tokens, plus coverage and weight ratios stored as doubles.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

/**
 * Результат пословного сопоставления query с найденным названием.
 */
data class TokenMatch(
    val matchedTokens: List<String>,
    val missingTokens: List<String>,
    val extraTokens: List<String>,
    val tokenCoverage: Double,
    val orderCoverage: Double,
    val contiguousCoverage: Double,
    val missingWeightRatio: Double,
    val extraWeightRatio: Double,
) {
    companion object {
        /**
         * Builds a no-match result: every token list is empty, all three coverages are 0.0, the
         * missing weight ratio is 1.0 and the extra one is 0.0.
         */
        fun empty(): TokenMatch = TokenMatch(
            matchedTokens = emptyList(),
            missingTokens = emptyList(),
            extraTokens = emptyList(),
            tokenCoverage = 0.0,
            orderCoverage = 0.0,
            contiguousCoverage = 0.0,
            missingWeightRatio = 1.0,
            extraWeightRatio = 0.0,
        )
    }
}
