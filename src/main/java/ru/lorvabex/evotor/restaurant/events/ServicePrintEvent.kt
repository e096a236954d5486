/*
 * Base for print events that carry an order uuid; subclasses extend its bundle with their own
 * keys.
 */
package ru.lorvabex.evotor.restaurant.events

import android.os.Bundle
import ru.lorvabex.helpers.events.Event

abstract class ServicePrintEvent(action: String, val orderUuid: String) : Event(action) {

    companion object {
        /**
         * Public so each subclass's from can read the uuid back from intent extras.
         */
        const val KEY_ORDER_UUID = "order_uuid"
    }

    override fun toBundle(): Bundle {
        return Bundle().apply {
            putString(KEY_ORDER_UUID, orderUuid)
        }
    }
}
