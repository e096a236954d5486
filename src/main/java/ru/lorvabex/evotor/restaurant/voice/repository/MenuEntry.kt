/*
 * Pairs a menu item with the search surfaces used to find it.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem

internal data class MenuEntry(
    val item: MenuItem,
    val searchSurfaces: List<SearchSurface>
)
