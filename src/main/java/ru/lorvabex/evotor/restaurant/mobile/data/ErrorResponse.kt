/*
 * Error reply under the Error tag. Its severity tells the client how to react, and it may carry a
 * message and a numeric code, two of which mark disabled features.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

class ErrorResponse(val severity: Severity, val message: String? = null, val code: Int? = null) : BaseRequest(Type.Error) {
    enum class Severity {
        /**
         * Вывести уведомление
         */
        Warning,

        /**
         * Закрыть приложение
         */
        Restricted,

        /**
         * Закрыть приложение и установить мобильное приложение
         */
        NotSupported
    }

    companion object {
        const val CODE_VOICE_FEATURE_DISABLED = 1001
        const val CODE_MOBILE_FEATURE_DISABLED = 1002

        /**
         * True only for 1001 or 1002; a null code gives false.
         */
        fun isFeatureDisabled(code: Int?): Boolean {
            return (code == CODE_MOBILE_FEATURE_DISABLED) || (code == CODE_VOICE_FEATURE_DISABLED)
        }
    }
}
