package ru.lorvabex.evotor.restaurant.helpers

import java.math.BigDecimal

/**
 * What the tip QR carries besides the point and the employee: the bill total, the receipt number
 * and the table, each optional.
 */
data class TipQRParameters(
    val total: BigDecimal?,
    val receiptNumber: String?,
    val table: String?
)
