/*
 * Carries an activation reply: identifiers, a token and a list of services with their endpoints.
 */
package ru.lorvabex.evotor.restaurant.data.net

class ActivateResponse(
    val uuid: String,
    val token: String,
    val user_uuid: String,
    val services: List<ActivateService>
)
