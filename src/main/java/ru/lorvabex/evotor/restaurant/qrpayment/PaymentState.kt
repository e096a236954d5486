/*
 * Payment states; the lowercase names are what Gson matches in server responses.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

enum class PaymentState {
    created,
    paid,
    canceled,
    returned
}
