/*
 * Pairs a User with an isAdmin flag as one immutable value.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import ru.evotor.framework.users.User

internal data class PinVerificationPayload(
    val user: User,
    val isAdmin: Boolean
)
