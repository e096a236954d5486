/*
 * Carries a notice that printing has started for one order as a broadcast Intent, and rebuilds it
 * on the receiving side. toBundle adds the message to the base class bundle.
 */
package ru.lorvabex.evotor.restaurant.events

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

class ServicePrintStartedEvent(
    orderUuid: String,
    val message: String,
) : ServicePrintEvent(ACTION, orderUuid) {

    companion object {

        val ACTION = "ServicePrintStartedEvent"
        private const val KEY_MESSAGE = "message"

        fun from(intent: Intent): ServicePrintStartedEvent? {
            // Intents with any other action give null. If either the order UUID or the message
            // extra is missing, requireNotNull throws instead.
            return if (ACTION != intent.action) null else ServicePrintStartedEvent(
                requireNotNull(intent.getStringExtra(KEY_ORDER_UUID)),
                requireNotNull(intent.getStringExtra(KEY_MESSAGE))
            )
        }

        val INTENT_FILTER = IntentFilter(ACTION)
    }

    override fun toBundle(): Bundle {
        return super.toBundle().apply {
            putString(KEY_MESSAGE, message)
        }
    }
}
