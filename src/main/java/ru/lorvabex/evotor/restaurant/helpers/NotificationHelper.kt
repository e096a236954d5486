/*
 * Builds and posts the app's notifications on three channels that the constructor registers: low
 * importance for the waiter-server notice, high for external orders and default for database
 * upkeep. Each method starts from the shared builder, which sets the channel and small icon, then
 * adds text and a PendingIntent that opens an activity. The server notice is returned for the
 * caller to post; the rest are posted here by id. The ids decide which notification replaces
 * which: one per order uuid, one shared by all cleanup progress updates, and a separate one for
 * the maintenance prompt.
 */
package ru.lorvabex.evotor.restaurant.helpers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.TruncateDatabaseActivity
import ru.lorvabex.helpers.NotificationsHelper

/**
 * The app's notifications: the waiter-server foreground notice, external orders and database upkeep.
 */
class NotificationHelper(context: Context) : NotificationsHelper(context) {

    /**
     * Channel ids are public, so other code can refer to these channels by the same strings.
     */
    companion object {
        const val CHANNEL_SERVER = "mobile_server"
        const val CHANNEL_ORDERS = "external_orders"
        const val CHANNEL_DATABASE = "database"

        /**
         * ID_DATABASE_CLEANUP is shared by both progress methods and the cancel method, so each
         * update replaces the last one. ID_DATABASE_MAINTENANCE also serves as its PendingIntent
         * request code.
         */
        private const val ID_DATABASE_CLEANUP = 1001
        private const val ID_DATABASE_MAINTENANCE = 1002
    }

    /**
     * The channel's display name is also passed as its description.
     */
    init {
        registerChannel(CHANNEL_SERVER, context.getString(R.string.notification_channel_server), NotificationManager.IMPORTANCE_LOW, context.getString(R.string.notification_channel_server))
        registerChannel(CHANNEL_ORDERS, context.getString(R.string.notification_channel_orders), NotificationManager.IMPORTANCE_HIGH, context.getString(R.string.notification_channel_orders))
        registerChannel(CHANNEL_DATABASE, context.getString(R.string.notification_channel_database), NotificationManager.IMPORTANCE_DEFAULT, context.getString(R.string.notification_channel_database))
    }

    private fun pendingIntent(intent: Intent, requestCode: Int): PendingIntent {
        // FLAG_UPDATE_CURRENT makes a second intent with the same request code refresh the extras
        // of the existing PendingIntent instead of keeping the old ones.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // FLAG_IMMUTABLE only exists from API 23, and Android 12 and later refuse a
                // PendingIntent that declares no mutability flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // The request code keeps PendingIntents for the same activity apart, so two orders with
        // different codes don't overwrite each other's intent.
        return PendingIntent.getActivity(context, requestCode, intent, flags)
    }

    private fun builder(channel: String) = NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_notification)

    fun makeMobileServerNotification(): Notification =
        builder(CHANNEL_SERVER)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_mobile_server))
            .setOngoing(true)
            .setContentIntent(pendingIntent(Intent(context, MainActivity::class.java), 0))
            .build()

    /** One notification per external order: a later state replaces the earlier one. */
    fun showExternalOrderNotification(text: String, extUuid: String, state: String) {
        // The uuid's hash is both the request code and the notification id, so a later state of
        // the same order replaces its notification and refreshes its intent.
        val notification = builder(CHANNEL_ORDERS)
            .setContentTitle(context.getString(R.string.notification_external_order))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSubText(state)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent(Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), extUuid.hashCode()))
            .build()
        showNotification(extUuid.hashCode(), notification)
    }

    fun showDatabaseCleanupNotification(message: String) {
        val notification = builder(CHANNEL_DATABASE)
            .setContentTitle(context.getString(R.string.notification_database_maintenance))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent(TruncateDatabaseActivity.newIntent(context)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), ID_DATABASE_MAINTENANCE))
            .build()
        // This id differs from the progress id, so cancelDatabaseCleanupNotification leaves this
        // prompt in place.
        showNotification(ID_DATABASE_MAINTENANCE, notification)
    }

    /**
     * progress is a percentage against a maximum of 100, so 40 fills 40 % of the bar.
     * setOnlyAlertOnce keeps repeated updates silent after the first, and setOngoing stops the
     * user from swiping the notice away.
     */
    fun showDatabaseCleanupProgress(progress: Int, text: String) {
        showNotification(ID_DATABASE_CLEANUP, builder(CHANNEL_DATABASE)
            .setContentTitle(context.getString(R.string.notification_database_cleanup))
            .setContentText(text)
            .setProgress(100, progress, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build())
    }

    /**
     * The (0, 0, true) arguments show an indeterminate bar for the step that has no known
     * fraction. It uses the same id, so it replaces the percentage bar.
     */
    fun showDatabaseCleanupVacuumProgress(text: String) {
        showNotification(ID_DATABASE_CLEANUP, builder(CHANNEL_DATABASE)
            .setContentTitle(context.getString(R.string.notification_database_cleanup))
            .setContentText(text)
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build())
    }

    fun cancelDatabaseCleanupNotification() {
        // Removes only the progress notice, not the maintenance prompt.
        cancelNotification(ID_DATABASE_CLEANUP)
    }
}
