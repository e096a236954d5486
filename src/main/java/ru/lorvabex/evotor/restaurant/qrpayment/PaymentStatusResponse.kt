/*
 * Server answer for a payment: state, optional error and QR code, total.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

class PaymentStatusResponse(
        val uuid: String,
        val state: PaymentState,
        val error: String?,
        val qrcode: String?,
        val total: String
)
