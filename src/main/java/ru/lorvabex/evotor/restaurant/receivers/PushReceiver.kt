/*
 * Handles push notifications by reading the "event" string from the payload; a new-order event
 * starts the external order worker.
 */
package ru.lorvabex.evotor.restaurant.receivers

import android.content.Context
import android.os.Bundle

import ru.evotor.pushNotifications.PushNotificationReceiver
import ru.lorvabex.evotor.restaurant.workers.ExternalOrderWorker
import ru.lorvabex.evotorhelpers.LogHelper

class PushReceiver : PushNotificationReceiver() {
    companion object {
        const val EVENT_NEW_ORDER = "NewOrderEvent"
    }

    override fun onReceivePushNotification(context: Context, data: Bundle, messageId: Long) {
        // Payloads without an "event" string return here, so they are neither acted on nor logged.
        val event = data.getString("event") ?: return

        when(event) {
            EVENT_NEW_ORDER -> ExternalOrderWorker.start(context, true)
        }

        // Every push with an event is logged, including unknown events.
        LogHelper.postDebugMessage(context, data.toString())
    }
}
