/*
 * Wraps a server ErrorResponse in an IOException; without an explicit message it reuses
 * response.message.
 */
package ru.lorvabex.evotor.restaurant.mobile.net

import java.io.IOException

import ru.lorvabex.evotor.restaurant.mobile.data.ErrorResponse

class ApiException(val response: ErrorResponse, message: String? = null) : IOException(message ?: response.message)
