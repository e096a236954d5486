/*
 * Maps each RequestScope, MOBILE or VOICE, to its feature name, employee right, disabled-feature
 * error code and user-facing message, and maps an error code back to its message. Every property
 * is a `when` with no else branch, so a new scope needs a branch in each one.
 */
package ru.lorvabex.evotor.restaurant.mobile.net

import ru.lorvabex.evotor.restaurant.data.EmployeeRight
import ru.lorvabex.evotor.restaurant.mobile.data.ErrorResponse
import ru.lorvabex.evotor.restaurant.mobile.data.RequestScope

val RequestScope.featureConstant: String
    get() = when (this) {
        RequestScope.MOBILE -> "mobile"
        RequestScope.VOICE  -> "voice"
    }

val RequestScope.employeeRight: EmployeeRight.Right
    get() = when (this) {
        RequestScope.MOBILE -> EmployeeRight.Right.mobile
        RequestScope.VOICE  -> EmployeeRight.Right.voice
    }

/**
 * Pairs with featureDisabledMessage: the code a scope reports here must map back to that scope's
 * message in featureDisabledMessageForCode.
 */
val RequestScope.featureDisabledCode: Int
    get() = when (this) {
        RequestScope.MOBILE -> ErrorResponse.CODE_MOBILE_FEATURE_DISABLED
        RequestScope.VOICE  -> ErrorResponse.CODE_VOICE_FEATURE_DISABLED
    }

val RequestScope.featureDisabledMessage: String
    get() = when (this) {
        RequestScope.MOBILE -> MOBILE_FEATURE_DISABLED_MESSAGE
        RequestScope.VOICE  -> VOICE_FEATURE_DISABLED_MESSAGE
    }

/**
 * A null code, or any code other than the two disabled-feature codes, yields null.
 */
fun featureDisabledMessageForCode(code: Int?): String? = when (code) {
    ErrorResponse.CODE_VOICE_FEATURE_DISABLED -> VOICE_FEATURE_DISABLED_MESSAGE
    ErrorResponse.CODE_MOBILE_FEATURE_DISABLED -> MOBILE_FEATURE_DISABLED_MESSAGE
    else -> null
}

/**
 * Both messages are private and shared by the scope properties and the reverse lookup, so the two
 * directions always return the same text.
 */
private const val MOBILE_FEATURE_DISABLED_MESSAGE = "Функция мобильного официанта не активирована для этого терминала"
private const val VOICE_FEATURE_DISABLED_MESSAGE = "Функция голосового заказа не активирована для этого терминала"
