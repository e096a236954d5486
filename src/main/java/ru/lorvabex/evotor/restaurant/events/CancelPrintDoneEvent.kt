/*
 * Event reporting that a cancel print for an order finished, with a reason. toBundle adds the
 * reason to the order uuid from ServicePrintEvent, and from rebuilds the event from an intent
 * using the same keys.
 */
package ru.lorvabex.evotor.restaurant.events

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

class CancelPrintDoneEvent(orderUuid: String, val reason: String) :
    ServicePrintEvent(action = ACTION, orderUuid = orderUuid) {

    companion object {
        /**
         * The action is the simple class name, so renaming the class changes the action that
         * senders and the filter must share.
         */
        val ACTION = CancelPrintDoneEvent::class.java.simpleName
        val INTENT_FILTER = IntentFilter(ACTION)
        private const val KEY_REASON = "reason"
        /**
         * Returns null for any other action, and throws IllegalArgumentException if the order uuid
         * or reason extra is missing.
         */
        fun from(intent: Intent): CancelPrintDoneEvent? {
            if (intent.action != ACTION) return null
            return CancelPrintDoneEvent(
                orderUuid = requireNotNull(intent.getStringExtra(KEY_ORDER_UUID)),
                reason = requireNotNull(intent.getStringExtra(KEY_REASON))
            )
        }
    }

    override fun toBundle(): Bundle {
        return super.toBundle().apply {
            putString(
                KEY_REASON, reason
            )
        }
    }
}
