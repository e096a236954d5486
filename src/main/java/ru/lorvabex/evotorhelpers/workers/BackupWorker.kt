/*
 * Runs an hourly background job that keeps database backups current. startBackupWorker packs the
 * server address, database name, activity class, format version and compression flag into input
 * data. It then enqueues one periodic job by a fixed unique name. Each run checks the stored
 * database file and shows or hides a stale-backup notification based on the last cloud backup. It
 * then starts a cloud backup, a local backup, both or neither through BackupService, depending on
 * size change and elapsed time. The notification helpers share NOTIFICATION_ID, so showing and
 * hiding always target the same single notification.
 */
package ru.lorvabex.evotorhelpers.workers

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import ru.evotor.framework.Utils
import ru.lorvabex.evotorhelpers.BackupHelper
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.services.BackupService
import ru.lorvabex.helpers.NotificationsHelper

/**
 * На каждом запуске проверяет состояние резервных копий,
 * при необходимости выполняет облачное резервное копирование
 * или локальное резервное копирование.
 */
class BackupWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    companion object {
        private const val EXTRA_BASE_URL = "EXTRA_BASE_URL"
        private const val EXTRA_DATABASE_NAME = "EXTRA_DATABASE_NAME"
        private const val EXTRA_CLASS_NAME = "EXTRA_CLASS_NAME"
        private const val EXTRA_VERSION = "EXTRA_VERSION"
        private const val EXTRA_USE_PRE_COMPRESSION = "EXTRA_USE_PRE_COMPRESSION"
        private const val NOTIFICATION_CHANNEL = "CHANNEL_BACKUP"
        private const val NOTIFICATION_ID = 1

        /**
         * @param className Название класса, который настроен в Intent-Filter ACTION_FORCE_BACKUP
         */
        @JvmStatic
        fun startBackupWorker(
                context: Context,
                baseUrl: String,
                databaseName: String,
                className: String,
                version: BackupHelper.Version = BackupHelper.Version.V2,
                isUsePreCompression: Boolean = false
        ) {
            // These keys must match those read in doWork. The version is stored as its enum name
            // and parsed back there, falling back to V2.
            val data = Data.Builder()
                    .putString(EXTRA_BASE_URL, baseUrl)
                    .putString(EXTRA_DATABASE_NAME, databaseName)
                    .putString(EXTRA_CLASS_NAME, className)
                    .putString(EXTRA_VERSION, version.name)
                    .putBoolean(EXTRA_USE_PRE_COMPRESSION, isUsePreCompression)
                    .build()
            val periodicRequest = PeriodicWorkRequest.Builder(
                    BackupWorker::class.java,
                    1, TimeUnit.HOURS
            )
                    .setInputData(data)
                    .build()
            // With KEEP, calling this again while the job is already scheduled leaves the existing
            // job in place. New arguments do not take effect until that job is cancelled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("BackupWorker", ExistingPeriodicWorkPolicy.KEEP, periodicRequest)
        }

        fun showNotification(context: Context, className: String?) {
            val notificationsHelper = NotificationsHelper(context)
            notificationsHelper.registerChannel(
                    NOTIFICATION_CHANNEL,
                    "Резервное копирование", NotificationManager.IMPORTANCE_HIGH,
                    "Уведомления о резервном копировании"
            )
            val lastBackupDate: Date = BackupHelper.getLastCloudBackupInfo(context).backupDate
            // Integer division truncates. A backup made 3.9 days ago gives dayCount 3.
            val dayCount: Int = ((Date().time - lastBackupDate.time) / TimeUnit.DAYS.toMillis(1)).toInt()
            val descrtionText: String = lastBackupDate.time.let {
                // A backup date of 0 milliseconds is treated as no cloud backup ever made, which
                // replaces the day count with a prompt.
                when {
                    it == 0L -> "Резервное копирование ни разу не выполнялось. Нажмите, чтобы создать резервную копию."
                    else -> context.getString(R.string.backup_was_n_days_ago, dayCount)
                }
            }
            val notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.ic_cloud_upload)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.backup_was_long_time_ago))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(NotificationCompat.BigTextStyle()
                            .bigText(descrtionText))
            // Without a class name the notification has no tap action.
            if (className != null) {
                val componentName = ComponentName(context.packageName, className)
                val intent = Intent().apply {
                    component = componentName
                    // This action string must match the intent filter of the activity named by
                    // className.
                    action = "ACTION_FORCE_BACKUP"
                }
                notificationBuilder.setContentIntent(PendingIntent
                        .getActivity(context, 0, intent, 0))
            }

            notificationsHelper.notificationManager
                    .notify(NOTIFICATION_ID, notificationBuilder.build())
        }

        fun hideNotification(context: Context) {
            // Cancelling by the shared ID removes whatever showNotification last posted.
            var notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            notificationManager.cancel(NOTIFICATION_ID)
        }

        @JvmStatic
        private fun isWifiConnected(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager?
            val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            // This returns false when the service, the active network or its capabilities are
            // null.
            return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    override fun doWork(): Result {
        return try {
            val baseUrl: String? = inputData.getString(EXTRA_BASE_URL)
            val databaseName: String? = inputData.getString(EXTRA_DATABASE_NAME)
            val className: String? = inputData.getString(EXTRA_CLASS_NAME)
            val version = Utils.safeValueOf(BackupHelper.Version::class.java, inputData.getString(EXTRA_VERSION), BackupHelper.Version.V2)
            val usePreCompression: Boolean = inputData.getBoolean(EXTRA_USE_PRE_COMPRESSION, false)

            // Missing input data or a missing database file ends the run before any notification
            // or backup work.
            if (baseUrl == null || databaseName == null) return Result.failure()

            val databaseFile = applicationContext.getDatabasePath(databaseName)

            if (!databaseFile.exists()) return Result.failure()
            // When BackupHelper reports that backups are disabled, the run stops here and the
            // notification is left as it was.
            if (!BackupHelper.isDoBackup(applicationContext)) return Result.failure()

            // Lazy evaluation reads the file length at most once, and only when a size check below
            // actually needs it.
            val databaseFileSize by lazy { databaseFile.length() }

            val lastCloudBackupInfo = BackupHelper.getLastCloudBackupInfo(applicationContext)
            val now = Date()
            // More than three days since the last cloud backup shows the notification. A backup
            // two days old hides it.
            if (now.time - lastCloudBackupInfo.backupDate.time > TimeUnit.DAYS.toMillis(3)) {
                showNotification(applicationContext, className)
            } else {
                hideNotification(applicationContext)
            }
            // A cloud backup starts in two cases. The first needs permission to read network
            // state, Wi-Fi, and a change from the recorded cloud size of at least the current size
            // times MIN_DATABASE_SIZE_DIFFERENCE_PERCENT. For example, with a 1000-byte file and
            // 900 recorded, it starts only if 100 ≥ 1000 × that constant. The second case is more
            // than one day since the last cloud backup, on any network.
            if ((ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_NETWORK_STATE)
                            == PackageManager.PERMISSION_GRANTED && isWifiConnected(applicationContext) &&
                            abs(databaseFileSize - lastCloudBackupInfo.databaseSize) >= databaseFileSize * BackupHelper.MIN_DATABASE_SIZE_DIFFERENCE_PERCENT)
                    || now.time - lastCloudBackupInfo.backupDate.time > TimeUnit.DAYS.toMillis(1)) {
                BackupService.startCloud(applicationContext, baseUrl, databaseName, version, usePreCompression)
            }

            // The local check is independent of the cloud one, so a single run can start both
            // backups. It uses the same size rule and one-day limit but needs no network.
            val lastLocalBackupInfo = BackupHelper.getLastLocalBackupInfo(applicationContext)
            if (abs(databaseFileSize - lastLocalBackupInfo.databaseSize) >= databaseFileSize * BackupHelper.MIN_DATABASE_SIZE_DIFFERENCE_PERCENT ||
                    now.time - lastLocalBackupInfo.backupDate.time > TimeUnit.DAYS.toMillis(1)) {
                BackupService.startLocal(applicationContext, databaseName)
            }
            Result.success()
        } catch (e: Exception) {
            // Any exception is logged through LogHelper and the run reports failure, so neither
            // backup is started in that run.
            LogHelper.showException(applicationContext, e)
            Result.failure()
        }
    }
}
