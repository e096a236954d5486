/*
 * Checks MenuSearchScorer's ranking over a four-item coffee menu. Each item's search surfaces come
 * from MenuSearchIndex with no synonyms, and the token frequencies across items are computed once
 * for both the scorer and the query profile. best scores every entry against the normalized query,
 * sorts by the scorer's comparator and returns the top item's name.
 */
package ru.lorvabex.evotor.restaurant.voice

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.lorvabex.evotor.restaurant.voice.model.VoiceProductSynonymsDictionary
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem
import ru.lorvabex.evotor.restaurant.voice.repository.MenuEntry
import ru.lorvabex.evotor.restaurant.voice.repository.MenuSearchIndex
import ru.lorvabex.evotor.restaurant.voice.repository.MenuSearchScorer
import ru.lorvabex.evotor.restaurant.voice.repository.QueryProfile
import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

/** The menu search ranking puts the product whose name is closer to the query first. */
class MenuSearchRankingTest {

    /**
     * Items get ids "0" to "3" from their position in the list, and the empty synonym dictionary
     * means names alone form the surfaces.
     */
    private val entries = listOf("Капучино", "Какао", "Латте", "Американо").mapIndexed { index, name ->
        val item = MenuItem(index.toString(), name)
        MenuEntry(item, MenuSearchIndex.buildSearchSurfaces(item, VoiceProductSynonymsDictionary.empty))
    }

    /**
     * Counts, for each significant token, how many entries contain it; distinct per entry stops a
     * token repeated within one item from being counted twice.
     */
    private val frequencies: Map<String, Int> = entries
        .flatMap { entry -> entry.searchSurfaces.flatMap { it.significantTokens }.distinct() }
        .groupingBy { it }
        .eachCount()

    private fun best(query: String): String {
        val scorer = MenuSearchScorer(frequencies)
        // The query is normalized before the profile is built, so case and spelling variants go
        // through the same normalization the index used.
        val profile = QueryProfile.from(TextNormalizer.normalize(query), frequencies)
        return entries
            .map { scorer.evaluateEntry(it, profile) }
            .sortedWith(scorer.rankedCandidateComparator())
            .first()
            .entry.item.name
    }

    @Test
    fun aMisheardNamePicksTheClosestProduct() {
        // Each query differs from the name only in its last letter, and no other item may rank
        // above the item it was misheard from.
        assertEquals("Капучино", best("капучина"))
        assertEquals("Американо", best("американа"))
    }

    @Test
    fun anExactNameWins() {
        assertEquals("Какао", best("какао"))
    }
}
