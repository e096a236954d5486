/*
 * Describes one preview cart row; a row with a pendingId stands for a clause not yet resolved.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation.model

import java.math.BigDecimal

data class PreviewCartItem(
    val productId: String,
    val name: String,
    val quantity: Int,
    val measure: String? = null,
    val unitPrice: BigDecimal? = null,
    val pendingId: String? = null,
) {
    /**
     * Null when unitPrice is null; e.g. unitPrice 150.00 and quantity 3 give 450.00.
     */
    val totalPrice: BigDecimal?
        get() = unitPrice?.multiply(BigDecimal.valueOf(quantity.toLong()))

    val isPending: Boolean
        get() = pendingId != null
}
