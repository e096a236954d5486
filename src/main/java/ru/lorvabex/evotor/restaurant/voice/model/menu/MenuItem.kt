/*
 * Menu entry record: id and name required, other fields default null.
 */
package ru.lorvabex.evotor.restaurant.voice.model.menu

import java.math.BigDecimal

data class MenuItem(
    val id: String,
    val name: String,
    val price: BigDecimal? = null,
    val measure: String? = null,
    val imageUrl: String? = null
)
