/*
 * Reacts to two broadcasts: after device boot it schedules the backup alarm and starts the update
 * worker, and after a cash session closes it starts a local backup and then a cloud backup, both
 * named "Restaurant". Any other action matches no branch of the when and does nothing.
 */
package ru.lorvabex.evotor.restaurant.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.lorvabex.evotor.restaurant.MyBackupActivity
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.workers.UpdateWorker
import ru.lorvabex.evotorhelpers.receivers.AlarmReceiver
import ru.lorvabex.evotorhelpers.services.BackupService

class DeviceBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val settingsHelper = SettingsHelper.getInstance(context)

        when (intent.action) {
            "android.intent.action.BOOT_COMPLETED" -> bootCompleted(context, settingsHelper)
            "evotor.intent.action.reports.SESSION_CLOSED" -> {
                // The local backup is requested before the cloud one, and the same app name ties
                // both backups together.
                BackupService.startLocal(context, "Restaurant")
                BackupService.startCloud(context, ServerAPI.BASE_URL, "Restaurant", SettingsHelper.BACKUP_VERSION, false)
            }
        }
    }

    private fun bootCompleted(context: Context, settingsHelper: SettingsHelper) {
        // The alarm is passed the backup activity's class name and the same backup version the
        // cloud backup uses.
        AlarmReceiver.startAlarm(context, ServerAPI.BASE_URL, "Restaurant", MyBackupActivity::class.java.name, SettingsHelper.BACKUP_VERSION)
        UpdateWorker.start(context)
    }
}
