package ru.lorvabex.evotor.restaurant.mobile

import android.content.Context
import ru.lorvabex.evotor.restaurant.R

/**
 * What the user may do after the terminal refused or failed a request: close the message (the
 * feature is off on the terminal), pair with another terminal, or try again.
 */
enum class MobileRecoveryAction {
    /**
     * The names travel as dialog payloads and come back through valueOf, so renaming a constant
     * breaks that round trip.
     */
    DISMISS, RESET_SERVER, RETRY
}

/** The positive button of the error dialog offering the action. */
fun Context.getPositiveButtonText(action: MobileRecoveryAction): String = getString(
    when (action) {
        MobileRecoveryAction.DISMISS -> R.string.mobile_recovery_dismiss
        MobileRecoveryAction.RESET_SERVER -> R.string.mobile_recovery_reset_server
        MobileRecoveryAction.RETRY -> R.string.mobile_recovery_retry
    }
)
