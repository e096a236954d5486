/*
 * Holds the full generic type PaymentDetails so Gson can deserialize into it.
 */
package ru.lorvabex.evotor.restaurant

import com.google.gson.reflect.TypeToken

import ru.lorvabex.evotor.restaurant.qrpayment.PaymentDetails

internal class DialogPaymentDetailsToken : TypeToken<PaymentDetails>()
