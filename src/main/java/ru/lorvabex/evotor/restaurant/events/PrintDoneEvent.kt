/*
 * Event reporting a finished print for an order, carrying only the order uuid.
 */
package ru.lorvabex.evotor.restaurant.events

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

class PrintDoneEvent(orderUuid: String) : ServicePrintEvent(ACTION, orderUuid = orderUuid) {
    companion object {
        val ACTION = PrintDoneEvent::class.java.simpleName
        val INTENT_FILTER = IntentFilter(ACTION)
        /**
         * Returns null for other actions, and throws if the order uuid extra is missing.
         */
        fun from(intent: Intent): PrintDoneEvent? {
            if (intent.action != ACTION) return null
            return PrintDoneEvent(
                orderUuid = requireNotNull(intent.getStringExtra(KEY_ORDER_UUID))
            )
        }
    }

    /**
     * Adds nothing, so the bundle holds just the order uuid.
     */
    override fun toBundle(): Bundle {
        return super.toBundle()
    }

}
