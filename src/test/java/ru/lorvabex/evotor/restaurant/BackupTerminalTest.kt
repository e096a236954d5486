/*
 * Robolectric tests of backups. In the first, a manual backup from MyBackupActivity is uploaded to
 * a local test server and listed, its data is deleted, and the data comes back after a restore. In
 * the second, the boot broadcast schedules the unique "BackupWorker" work, and the session-close
 * broadcast queues a local backup and a cloud backup into BackupService. WorkKeepingJobScheduler
 * records enqueued work, so the test can hand that work to the service itself.
 */
package ru.lorvabex.evotor.restaurant

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.lorvabex.evotor.restaurant.mobile.WorkKeepingJobScheduler
import org.robolectric.shadows.ShadowToast
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.mobile.LoopbackTerminal
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport.app
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport.await
import ru.lorvabex.evotor.restaurant.workers.ShadowRetrofitPlatform
import ru.lorvabex.evotorhelpers.BackupHelper
import ru.lorvabex.evotorhelpers.services.BackupService

/** Backups to the cloud stand-in from the backup screen and its restore; the schedule set on boot and the backups made on session close. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRetrofitPlatform::class, WorkKeepingJobScheduler::class], instrumentedPackages = ["retrofit2"])
class BackupTerminalTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which tearDown
     * stops.
     */
    private val server = CloudTestSupport.startCloud()
    /**
     * This is a getter rather than a stored value, so each use reads the helper's database as it
     * is at that moment.
     */
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase

    @Before
    fun setUp() {
        // the backups copy this application's database file: the helpers, process singletons, open it anew
        LoopbackTerminal.resetDatabases()
        CloudTestSupport.initWorkManager()
        CloudTestSupport.signIn("SERVICE_EXCHANGE")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Runs the tasks that clicks and broadcasts leave queued on the paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads through the Table model, so a table the restore brought back is found by its uuid.
     */
    private fun hasTable(uuid: String) = Table.select(db).any { it.uuid == uuid }

    @Test
    fun backupScreenSavesACloudCopyListsItAndRestoresIt() {
        // The row has a known uuid, so its return after the restore proves the backup held it.
        db.execSQL("INSERT INTO Tables(uuid, number, name, state) VALUES (?, ?, ?, ?)", arrayOf("t-veranda", 7, "Веранда", "active"))
        val activity = Robolectric.buildActivity(MyBackupActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_backups)

        activity.findViewById<android.view.View>(R.id.btn_backup_now).performClick()
        // Both the upload reaching the server and the list showing one entry must happen before
        // the toast is checked.
        await("backup") { server.backupCount() == 1 && list.adapter!!.itemCount == 1 }
        assertEquals(activity.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast())

        // The row is deleted after the backup, so the restore is the only way it can come back.
        db.execSQL("DELETE FROM Tables WHERE uuid = ?", arrayOf("t-veranda"))
        // Measuring and laying out by hand gives the RecyclerView a size, so it has a child at
        // index 0 to click.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        list.getChildAt(0).performClick()
        idle()
        // single() fails unless exactly one dialog fragment is shown, so the row click must open
        // exactly one confirmation.
        val confirm = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The restore ends with the activity finishing, and that is the condition awaited.
        await("restore") { activity.isFinishing }

        assertEquals(activity.getString(R.string.backup_restored), ShadowToast.getTextOfLatestToast())
        assertTrue(hasTable("t-veranda"))
    }

    @Test
    fun bootSetsTheBackupScheduleAndSessionCloseMakesLocalAndCloudBackups() {
        app.sendBroadcast(Intent("android.intent.action.BOOT_COMPLETED"))
        idle()
        // After boot, the unique work named "BackupWorker" must have exactly one entry.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("BackupWorker").get().size)
        // the terminal's start turns the backups on
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // Drops what was recorded so far, so only the requests from session close are counted.
        WorkKeepingJobScheduler.reset()
        app.sendBroadcast(Intent("evotor.intent.action.reports.SESSION_CLOSED"))
        idle()
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        // local and cloud requests share the service's one job
        assertEquals(1, jobs.count { it.service.className == BackupService::class.java.name })
        // the host runs the job: the service handles the work queued for it
        val service = Robolectric.buildService(BackupService::class.java).create().get()
        // Each recorded pair is a service class name and a work item; two items must be queued for
        // BackupService.
        val work = WorkKeepingJobScheduler.enqueued.filter { it.first == BackupService::class.java.name }
        assertEquals(2, work.size)
        // Each queued item is delivered to the created service in the test process.
        work.forEach { WorkKeepingJobScheduler.handOver(service, it.second) }

        await("cloud backup") { server.backupCount() == 1 }
        // A backupDate after the epoch shows that a local backup was recorded.
        assertTrue(BackupHelper.getLastLocalBackupInfo(app).backupDate.time > 0)
    }
}
