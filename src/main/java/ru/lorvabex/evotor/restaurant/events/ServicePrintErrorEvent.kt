/*
 * Event reporting a failed print for an order, with an error message. toBundle adds the message to
 * the order uuid, and from reads both back.
 */
package ru.lorvabex.evotor.restaurant.events

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

class ServicePrintErrorEvent(orderUuid: String, val message: String) :
    ServicePrintEvent(ACTION, orderUuid = orderUuid) {
    companion object {
        val ACTION = ServicePrintErrorEvent::class.java.simpleName
        val INTENT_FILTER = IntentFilter(ACTION)
        private const val KEY_MESSAGE = "message"
        /**
         * Returns null for other actions; the uuid and the message are both required, and a
         * missing one throws IllegalArgumentException.
         */
        fun from(intent: Intent): ServicePrintErrorEvent? {
            if (intent.action != ACTION) return null
            return ServicePrintErrorEvent(
                orderUuid = requireNotNull(intent.getStringExtra(KEY_ORDER_UUID)),
                message = requireNotNull(intent.getStringExtra(KEY_MESSAGE))
            )
        }
    }

    override fun toBundle(): Bundle {
        return super.toBundle().apply {
            putString(
                KEY_MESSAGE,
                message
            )
        }
    }

}
