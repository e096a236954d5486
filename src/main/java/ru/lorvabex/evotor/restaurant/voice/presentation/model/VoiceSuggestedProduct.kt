/*
 * A product suggestion for display; measure, price and imageUrl default to null.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation.model

import java.math.BigDecimal

data class VoiceSuggestedProduct(
    val productId: String,
    val name: String,
    val measure: String? = null,
    val price: BigDecimal? = null,
    val imageUrl: String? = null,
)
