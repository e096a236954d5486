/*
 * Two-value set of request scopes: MOBILE, with ordinal 0, and VOICE.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

enum class RequestScope {
    MOBILE, VOICE
}
