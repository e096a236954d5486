/*
 * Pairs a user with an admin flag for one row of the voice user list.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import ru.evotor.framework.users.User

data class VoiceUserListItem(
    val user: User,
    val isAdmin: Boolean
)
