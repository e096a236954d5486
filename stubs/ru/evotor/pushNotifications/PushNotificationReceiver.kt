// Stand-in for the Evotor SDK, written for this build: receives the push notifications the cloud sends to the app through the terminal.
package ru.evotor.pushNotifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

abstract class PushNotificationReceiver : BroadcastReceiver() {

    abstract fun onReceivePushNotification(context: Context, data: Bundle, messageId: Long)

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PUSH) return
        onReceivePushNotification(context, intent.getBundleExtra(EXTRA_DATA) ?: Bundle(), intent.getLongExtra(EXTRA_MESSAGE_ID, 0))
    }

    companion object {
        const val ACTION_PUSH = "ru.evotor.pushNotifications.PUSH_RECEIVED"
        const val EXTRA_DATA = "data"
        const val EXTRA_MESSAGE_ID = "messageId"
    }
}
