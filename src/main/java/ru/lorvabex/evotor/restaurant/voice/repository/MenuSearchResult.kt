/*
 * Outcomes of searching the menu for one query: one confident match with its score, a list of
 * close candidates, a list of weak candidates, or nothing found. Every variant keeps the query.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem

sealed interface MenuSearchResult {
    val query: String

    data class ExactMatch(
        override val query: String,
        val item: MenuItem,
        val score: Float
    ) : MenuSearchResult

    data class AmbiguousCandidates(
        override val query: String,
        val items: List<MenuItem>
    ) : MenuSearchResult

    data class WeakCandidates(
        override val query: String,
        val items: List<MenuItem>
    ) : MenuSearchResult

    data class NotFound(
        override val query: String
    ) : MenuSearchResult
}
