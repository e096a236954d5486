/*
 * Outcome of delivery processing: success, cancel, or a failure that carries a message for the
 * user.
 */
package ru.lorvabex.evotor.restaurant.helpers

sealed class DeliveryProcessingResult {

    object Success : DeliveryProcessingResult()

    object Canceled : DeliveryProcessingResult()

    class Failure(val message: String) : DeliveryProcessingResult()
}
