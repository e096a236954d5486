/*
 * Body sent to create a payment: its uuid plus the receipt.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

class PaymentRequest(val uuid: String, val receipt: PaymentReceipt)
