/*
 * Implements MenuRepository over four fixed items so the voice tests can rely on known search
 * results. search first tries an exact match on the normalized name at confidence 1; otherwise it
 * tokenizes the query and keeps the items whose name tokens contain every query token. One such
 * item is an exact match at 0.9, several are ambiguous candidates, and none gives NotFound.
 */
package ru.lorvabex.evotor.restaurant.voice

import java.math.BigDecimal
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem
import ru.lorvabex.evotor.restaurant.voice.repository.MenuRepository
import ru.lorvabex.evotor.restaurant.voice.repository.MenuSearchResult
import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

/**
 * A small menu for the voice tests: exact normalized names match; otherwise every item holding all
 * query tokens is a candidate.
 */
class TestMenu : MenuRepository {
    /**
     * The items are public so the tests can compare intents against the very instances the
     * repository returns.
     */
    val cappuccino = MenuItem("c", "Капучино", BigDecimal("150"))
    val latte = MenuItem("l", "Латте", BigDecimal("170"))
    val blackTea = MenuItem("t1", "Чай черный", BigDecimal("90"))
    val greenTea = MenuItem("t2", "Чай зеленый", BigDecimal("90"))

    private val items = listOf(cappuccino, latte, blackTea, greenTea)

    override fun getMenu(): List<MenuItem> = items

    /**
     * singleOrNull gives null both when nothing matches and when two names normalize to the same
     * text.
     */
    override fun findExactNameMatchNormalized(normalizedQuery: String): MenuItem? =
        items.singleOrNull { TextNormalizer.normalize(it.name) == normalizedQuery }

    override fun search(query: String): MenuSearchResult {
        // search expects an already normalized query, since it is compared directly with the
        // normalized names.
        findExactNameMatchNormalized(query)?.let { return MenuSearchResult.ExactMatch(query, it, 1f) }
        val tokens = TextNormalizer.tokenizeNormalized(query)
        // The two teas share the token for tea, so "чай" keeps both and ends up as ambiguous
        // candidates.
        val found = items.filter { item -> TextNormalizer.tokenize(item.name).containsAll(tokens) }
        return when {
            found.size == 1 -> MenuSearchResult.ExactMatch(query, found.single(), 0.9f)
            found.size > 1 -> MenuSearchResult.AmbiguousCandidates(query, found)
            else -> MenuSearchResult.NotFound(query)
        }
    }
}
