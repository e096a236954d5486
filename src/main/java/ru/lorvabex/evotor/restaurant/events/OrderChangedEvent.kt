/*
 * Event announcing that the order with the given uuid changed. Unlike the print events, it extends
 * Event directly and stores the uuid under its own key.
 */
package ru.lorvabex.evotor.restaurant.events

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import ru.lorvabex.helpers.events.Event

class OrderChangedEvent(val uuid: String) : Event(action = ACTION) {

    companion object {
        val ACTION = OrderChangedEvent::class.java.simpleName
        val INTENT_FILTER = IntentFilter(ACTION)
        private const val KEY_UUID = "uuid"
        /**
         * Returns null for other actions and throws when the uuid extra is missing.
         */
        fun from(intent: Intent): OrderChangedEvent? {
            if (intent.action != ACTION) return null
            return OrderChangedEvent(
                uuid = requireNotNull(intent.getStringExtra(KEY_UUID))
            )
        }
    }

    override fun toBundle(): Bundle {
        return Bundle().apply {
            putString(KEY_UUID, uuid)
        }
    }
}
