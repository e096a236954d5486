/*
 * Wraps the system NotificationManager for one Context. Channels are registered first, and
 * notifications are then shown or cancelled by id. Construction throws if the service is
 * unavailable.
 */
package ru.lorvabex.helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat

open class NotificationsHelper(protected val context: Context) {
    val notificationManager: NotificationManager = requireNotNull(ContextCompat.getSystemService(context, NotificationManager::class.java))

    fun registerChannel(channel: String, name: String, importance: Int, descriptionText: String) {
        // Notification channels exist only from Android 8.0 (API 26), so on older versions
        // registration does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val newChanel = NotificationChannel(channel, name, importance)
        newChanel.description = descriptionText
        notificationManager.createNotificationChannel(newChanel)
    }

    /**
     * Posting again with the same id replaces the notification already shown.
     */
    fun showNotification(id: Int, notification: Notification) {
        notificationManager.notify(id, notification)
    }

    fun cancelNotification(id: Int) {
        notificationManager.cancel(id)
    }
}
