/*
 * Declares menu access: the full menu, an exact lookup by an already normalized name, and
 * free-text search.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem

interface MenuRepository {
    fun getMenu(): List<MenuItem>
    fun findExactNameMatchNormalized(normalizedQuery: String): MenuItem?
    fun search(query: String): MenuSearchResult
}
