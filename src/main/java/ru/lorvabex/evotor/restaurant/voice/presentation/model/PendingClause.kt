/*
 * Holds one spoken order clause, its quantity and the menu items it might match.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation.model

import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem

data class PendingClause(
    val pendingId: String,
    val clauseText: String,
    val quantity: Int,
    val candidates: List<MenuItem>,
)
