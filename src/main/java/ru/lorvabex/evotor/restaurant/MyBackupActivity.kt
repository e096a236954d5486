/*
 * Lists the database backups, creates a new one and restores a chosen one over the live database
 * file. Every backup attempt ends in loadBackups, which rereads the last cloud backup date and the
 * backup list and then hides the loading overlay. A tap on a list row opens a yes/no dialog that
 * carries the backup uuid. When the user confirms, onDialogResult finds that uuid in the cached
 * `backups` list, closes the database helper and hands the file to BackupHelper.restore.
 */
package ru.lorvabex.evotor.restaurant

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotorhelpers.BackupHelper
import ru.lorvabex.evotorhelpers.adapters.BackupAdapter
import ru.lorvabex.helpers.FormatHelper
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

/**
 * Резервные копии базы: список локальных и облачных копий, создание копии и восстановление.
 * Открывается из меню и из уведомления о давней копии (действие ACTION_FORCE_BACKUP).
 */
class MyBackupActivity : AppCompatActivity(), BackupAdapter.Listener, DialogCallback {

    companion object {
        const val ACTION_FORCE_BACKUP = "ACTION_FORCE_BACKUP"
        private const val TAG_RESTORE = "TAG_RESTORE"

        /**
         * Opens the screen without ACTION_FORCE_BACKUP, so onCreate only loads the list.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, MyBackupActivity::class.java))
        }
    }

    /**
     * Built lazily with the application context, so the helper does not hold on to this activity
     * instance.
     */
    private val backupHelper by lazy {
        BackupHelper(applicationContext, ServerAPI.BASE_URL, false, SettingsHelper.BACKUP_VERSION)
    }
    /**
     * The same database file is the source for backupNow and the target for restore.
     */
    private val databaseFile by lazy { getDatabasePath(DatabaseHelper.DATABASE_NAME) }
    /**
     * The activity is the adapter's listener, so row taps arrive in onRecyclerViewItemClicked.
     */
    private val adapter = BackupAdapter(this)
    private val layoutLoading by lazy { findViewById<View>(R.id.layoutLoading) }
    /**
     * Holds the last list delivered by getLastBackups so that a dialog payload can be resolved
     * back to a Backup. It is empty until the first load finishes, and a confirmation that arrives
     * before then does nothing.
     */
    private var backups: List<BackupHelper.Backup> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_backup)
        title = getString(R.string.backups)
        findViewById<RecyclerView>(R.id.rv_backups).apply {
            layoutManager = LinearLayoutManager(this@MyBackupActivity)
            addItemDecoration(DividerItemDecoration(this@MyBackupActivity, DividerItemDecoration.VERTICAL))
            adapter = this@MyBackupActivity.adapter
        }
        findViewById<Button>(R.id.btn_backup_now).setOnClickListener { backupNow() }
        // A null savedInstanceState limits the forced backup to the first creation. A recreated
        // activity keeps the same intent action and would otherwise back up again.
        if (savedInstanceState == null && intent.action == ACTION_FORCE_BACKUP) {
            backupNow()
        } else {
            loadBackups()
        }
    }

    private fun loadBackups() {
        val info = BackupHelper.getLastCloudBackupInfo(this)
        // A backup date of time 0 (the epoch) is shown as "never". Any other date is formatted
        // with FORMAT_DATETIME.
        findViewById<TextView>(R.id.tv_last_backup).text =
            if (info.backupDate.time == 0L) getString(R.string.backup_never)
            else getString(R.string.backup_last, FormatHelper.FORMAT_DATETIME.format(info.backupDate))
        layoutLoading.visibility = View.VISIBLE
        backupHelper.getLastBackups(object : BackupHelper.LastBackupsCallback {
            override fun callback(backups: List<BackupHelper.Backup>, warning: Throwable?) {
                // The callback can arrive after the user has left the screen, so it does not touch
                // views of a finishing or destroyed activity.
                if (isFinishing || isDestroyed) return
                layoutLoading.visibility = View.GONE
                this@MyBackupActivity.backups = backups
                adapter.setData(backups)
                // A non-null warning still lets whatever list was returned be shown; the user only
                // gets a toast that the cloud is unavailable.
                warning?.let { LogHelper.postToastMessage(this@MyBackupActivity, getString(R.string.backup_cloud_unavailable)) }
            }
        })
    }

    private fun backupNow() {
        // None of the callbacks below hides the overlay. Each one calls loadBackups, whose
        // callback hides it.
        layoutLoading.visibility = View.VISIBLE
        backupHelper.backup(databaseFile, object : BackupHelper.BackupCallback {
            override fun callback(backup: BackupHelper.Backup) {
                LogHelper.postToastMessage(this@MyBackupActivity, getString(R.string.backup_done))
                loadBackups()
            }

            override fun callbackNotChanged(backup: BackupHelper.Backup) {
                LogHelper.postToastMessage(this@MyBackupActivity, getString(R.string.backup_not_changed))
                loadBackups()
            }

            // A failed backup is reported and the list is still reloaded, so the last-backup text
            // stays current.
            override fun error(e: Throwable): Boolean {
                LogHelper.showException(this@MyBackupActivity, e)
                loadBackups()
                return true
            }
        }, null, lifecycleScope, Dispatchers.Main, true)
    }

    override fun onRecyclerViewItemClicked(item: BackupHelper.Backup) {
        // The backup uuid travels as the dialog payload, and the dialog is tagged so that
        // onDialogResult can recognise it.
        YesNoDialogFragment.newInstance(
            getString(R.string.backup_restore_title),
            getString(R.string.backup_restore_message, FormatHelper.FORMAT_DATETIME.format(item.date)),
            payload = item.uuid
        ).show(supportFragmentManager, TAG_RESTORE)
    }

    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        // Cancelled answers and results from any other dialog are ignored.
        if (resultCode != Activity.RESULT_OK || fragment.tag != TAG_RESTORE) return
        // A uuid that is not in the cached list, for example after a reload, leaves the overlay
        // hidden and does nothing.
        val backup = backups.firstOrNull { it.uuid == YesNoDialogFragment.getPayload(intent) } ?: return
        layoutLoading.visibility = View.VISIBLE
        // The file is replaced under the open helper, which reopens it on next use
        DatabaseHelper.getInstance(this).close()
        backupHelper.restore(backup, databaseFile, object : BackupHelper.RestoreCallback {
            override fun success() {
                layoutLoading.visibility = View.GONE
                LogHelper.postToastMessage(this@MyBackupActivity, getString(R.string.backup_restored))
                // After a successful restore the screen closes. The overlay is hidden only in the
                // two restore callbacks.
                finish()
            }

            override fun error(e: Throwable): Boolean {
                layoutLoading.visibility = View.GONE
                LogHelper.showException(this@MyBackupActivity, e)
                return true
            }
        }, lifecycleScope, Dispatchers.Main)
    }
}
