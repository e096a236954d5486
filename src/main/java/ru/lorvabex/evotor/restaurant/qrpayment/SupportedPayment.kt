/*
 * Payment methods the dialog offers: cash or QR payment.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

enum class SupportedPayment {
    CASH,
    QRPAY
}
