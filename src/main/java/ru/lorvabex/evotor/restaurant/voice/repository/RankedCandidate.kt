/*
 * Holds one menu entry's scored result for a query: its score, band, source and token-match
 * details.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

internal data class RankedCandidate(
    val entry: MenuEntry,
    val finalScore: Double,
    val confidenceBand: MenuSearchConfidenceBand,
    val primarySource: MenuSearchPrimarySource,
    val match: TokenMatch,
    val isExactNormalizedMatch: Boolean,
    val isPureFuzzy: Boolean
)
