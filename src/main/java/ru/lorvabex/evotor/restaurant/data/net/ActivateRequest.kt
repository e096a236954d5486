package ru.lorvabex.evotor.restaurant.data.net

/**
 * Activation of the payment service by the code the user entered.
 */
class ActivateRequest(
    val code: String
)
