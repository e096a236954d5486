/*
 * Event reporting that a check print for an order finished, with a flag for reprints. toBundle and
 * from write and read the same keys on top of the order uuid.
 */
package ru.lorvabex.evotor.restaurant.events

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

class CheckPrintDoneEvent(orderUuid: String, val isReprint: Boolean) :
    ServicePrintEvent(ACTION, orderUuid = orderUuid) {

    companion object {
        val ACTION = CheckPrintDoneEvent::class.java.simpleName
        val INTENT_FILTER = IntentFilter(ACTION)
        private const val KEY_IS_REPRINT = "is_reprint"
        /**
         * Returns null for other actions; a missing uuid throws, but a missing reprint flag reads
         * as false.
         */
        fun from(intent: Intent): CheckPrintDoneEvent? {
            if (intent.action != ACTION) return null
            return CheckPrintDoneEvent(
                orderUuid = requireNotNull(intent.getStringExtra(KEY_ORDER_UUID)),
                isReprint = intent.getBooleanExtra(KEY_IS_REPRINT, false)
            )
        }
    }

    override fun toBundle(): Bundle {
        return super.toBundle().apply {
            putBoolean(KEY_IS_REPRINT, isReprint)
        }
    }

}
