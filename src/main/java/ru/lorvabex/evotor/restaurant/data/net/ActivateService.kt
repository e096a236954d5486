/*
 * Describes one named service by its URL and its own token.
 */
package ru.lorvabex.evotor.restaurant.data.net

class ActivateService(
    val name: String,
    val url: String,
    val token: String
)
