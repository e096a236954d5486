/*
 * Holds one cart line by product id, display name and quantity.
 */
package ru.lorvabex.evotor.restaurant.voice.customer

import java.math.BigDecimal

data class DraftCartItem(
    val productId: String,
    val name: String,
    val quantity: BigDecimal,
)
