/*
 * Receipt part of a payment request, holding the total as text.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

class PaymentReceipt(val total: String)
