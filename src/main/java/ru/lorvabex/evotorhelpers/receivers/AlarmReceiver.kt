/*
 * Keeps a deprecated broadcast receiver and its static helpers so that existing callers still
 * compile and run. The receiver ignores every broadcast it gets, and each companion function only
 * forwards its arguments unchanged to the matching BackupWorker function, so all scheduling and
 * notification work happens there.
 */
package ru.lorvabex.evotorhelpers.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.lorvabex.evotorhelpers.BackupHelper
import ru.lorvabex.evotorhelpers.workers.BackupWorker

/**
 * Используйте [BackupWorker]
 */
@Suppress("unused")
@Deprecated(
    message = "Use BackupWorker instead",
    replaceWith = ReplaceWith("ru.lorvabex.evotorhelpers.workers.BackupWorker")
)
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Ничего не делает: резервное копирование выполняет BackupWorker
    }

    companion object {
        @JvmStatic
        @Deprecated(
            message = "Use BackupWorker.startBackupWorker() instead",
            replaceWith = ReplaceWith("BackupWorker.startBackupWorker(context, baseUrl, databaseName, className, version, isUsePreCompression)", "ru.lorvabex.evotorhelpers.workers.BackupWorker")
        )
        /**
         * The defaults, version V2 and no pre-compression, are passed on explicitly, so a caller
         * that omits them gets exactly these values in BackupWorker.startBackupWorker.
         */
        fun startAlarm(
            context: Context,
            baseUrl: String,
            databaseName: String,
            className: String,
            version: BackupHelper.Version = BackupHelper.Version.V2,
            isUsePreCompression: Boolean = false
        ) {
            BackupWorker.startBackupWorker(context, baseUrl, databaseName, className, version, isUsePreCompression)
        }

        /**
         * Используйте [BackupWorker.showNotification]
         */
        @Deprecated(
            message = "Use BackupWorker.showNotification() instead",
            replaceWith = ReplaceWith("BackupWorker.showNotification(context, className)", "ru.lorvabex.evotorhelpers.workers.BackupWorker")
        )
        fun showNotification(context: Context, className: String?) {
            BackupWorker.showNotification(context, className)
        }

        /**
         * Используйте [BackupWorker.hideNotification]
         */
        @Deprecated(
            message = "Use BackupWorker.hideNotification() instead",
            replaceWith = ReplaceWith("BackupWorker.hideNotification(context)", "ru.lorvabex.evotorhelpers.workers.BackupWorker")
        )
        fun hideNotification(context: Context) {
            BackupWorker.hideNotification(context)
        }
    }

}
