package ru.lorvabex.evotor.restaurant.helpers

/**
 * Checks an employee PIN typed on the device against the one the terminal sent with the user.
 */
object PinHelper {

    /** False when the user has no PIN stored, so an empty entry never matches. */
    fun verifyPin(storedPin: String?, enteredPin: String): Boolean =
        !storedPin.isNullOrBlank() && storedPin.trim() == enteredPin.trim()
}
