/*
 * Queues database backups through JobIntentService and runs them on its background worker.
 * startCloud and startLocal pack a database name into an action intent, with the URL, version name
 * and pre-compression flag added for cloud. onHandleWork reads these back, checks
 * BackupHelper.isDoBackup and resolves the database file. It then runs a cloud or a local backup.
 * If the file exists and nothing throws, it sends a local ACTION_BACKUP_COMPLETED broadcast, even
 * when the action matched neither branch.
 */
package ru.lorvabex.evotorhelpers.services

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.coroutines.Dispatchers

import ru.evotor.framework.Utils
import ru.lorvabex.evotorhelpers.BackupHelper
import ru.lorvabex.evotorhelpers.workers.BackupWorker

class BackupService : JobIntentService() {

    companion object {
        /**
         * Public so receivers can register a LocalBroadcastManager filter for it; the broadcast
         * carries no extras.
         */
        const val ACTION_BACKUP_COMPLETED = "AutoBackupCompleted"

        private const val ACTION_LOCAL_BACKUP = "ACTION_LOCAL_BACKUP"
        private const val ACTION_CLOUD_BACKUP = "ACTION_CLOUD_BACKUP"
        private const val EXTRA_BASE_URL = "EXTRA_BASE_URL"
        private const val EXTRA_DATABASE_NAME = "EXTRA_DATABASE_NAME"
        private const val EXTRA_VERSION = "EXTRA_VERSION"
        private const val EXTRA_USE_PRE_COMPRESSION = "EXTRA_PRE_COMPRESSION"

        /**
         * Both starters enqueue under this one id for this service class.
         */
        private const val JOB_ID = 1001

        @JvmStatic
        fun startCloud(
            context: Context,
            baseUrl: String,
            databaseName: String,
            version: BackupHelper.Version,
            usePreCompression: Boolean,
        ) {
            Intent(ACTION_CLOUD_BACKUP).also {
                it.putExtra(EXTRA_BASE_URL, baseUrl)
                it.putExtra(EXTRA_DATABASE_NAME, databaseName)
                // The enum travels as its name and is parsed back in onHandleWork, with V2 given
                // as the default.
                it.putExtra(EXTRA_VERSION, version.name)
                it.putExtra(EXTRA_USE_PRE_COMPRESSION, usePreCompression)
                enqueueWork(context, BackupService::class.java, JOB_ID, it)
            }
        }

        @JvmStatic
        fun startLocal(context: Context, databaseName: String) {
            Intent(ACTION_LOCAL_BACKUP).also {
                it.putExtra(EXTRA_DATABASE_NAME, databaseName)
                enqueueWork(context, BackupService::class.java, JOB_ID, it)
            }
        }
    }

    override fun onHandleWork(intent: Intent) {
        // When isDoBackup reports false the job ends before reading the intent, so no completion
        // broadcast is sent.
        if (!BackupHelper.isDoBackup(this)) return
        val action = intent.action
        // A job without a database name is dropped, also without a broadcast.
        val databaseName = intent.getStringExtra(EXTRA_DATABASE_NAME) ?: return
        try {
            val sqliteFile = applicationContext.getDatabasePath(databaseName)
            if (sqliteFile.exists()) {
                // Actions are compared ignoring case.
                if (ACTION_CLOUD_BACKUP.equals(action, ignoreCase = true)) {
                    // This return exits onHandleWork, so a cloud job without a base URL skips the
                    // broadcast.
                    val baseUrl = intent.getStringExtra(EXTRA_BASE_URL) ?: return
                    val preCompression = intent.getBooleanExtra(EXTRA_USE_PRE_COMPRESSION, false)
                    val version = Utils.safeValueOf(
                        BackupHelper.Version::class.java,
                        intent.getStringExtra(EXTRA_VERSION),
                        BackupHelper.Version.V2
                    )
                    val processor =
                        BackupHelper(applicationContext, baseUrl, preCompression, version)
                    processor.backup(sqliteFile, null, dispatcherForCallback = Dispatchers.Default)
                    // Reached only if backup returns without throwing.
                    BackupWorker.hideNotification(applicationContext)
                } else if (ACTION_LOCAL_BACKUP.equals(action, ignoreCase = true)) {
                    BackupHelper.backupLocal(applicationContext, sqliteFile)
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_BACKUP_COMPLETED))
            }
        } catch (e: Exception) {
            // Any exception from the file lookup or the backup is printed and swallowed, which
            // skips the broadcast but still ends the job normally.
            e.printStackTrace()
        }
    }

}
