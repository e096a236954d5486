/*
 * Holds payment amounts per method and optional customer email and phone.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

import java.math.BigDecimal

class PaymentDetails (
    val payments: Map<SupportedPayment, BigDecimal>? = null,
    val email: String? = null,
    val phone: String? = null
)
