package ru.lorvabex.evotor.restaurant.mobile

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import androidx.core.app.JobIntentService
import java.math.BigDecimal
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.EmployeeRight
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.net.MobileServer

/**
 * A terminal's side of the waiter link in this JVM: its MobileServer on TCP 28246 and its own
 * settings (token, features, PIN rule) apart from the phone's. The SQLite database is the process's
 * one (DatabaseHelper is a singleton), so phone and terminal share it here.
 */
class LoopbackTerminal(app: Context = RuntimeEnvironment.getApplication()) : ContextWrapper(app) {
    /**
     * Code that asks for the application context stays on this wrapper, and so on its prefixed
     * preferences instead of the phone's.
     */
    override fun getApplicationContext(): Context = this
    /**
     * The "terminal_" prefix keeps the terminal's preference files apart from the phone's, which
     * the plain application context reads.
     */
    override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
        super.getSharedPreferences("terminal_$name", mode)

    val settings = SettingsHelper(this)
    /**
     * Lazy, so the helper is fetched after resetDatabases of an earlier test has cleared the
     * singleton, not the closed one.
     */
    val database by lazy { DatabaseHelper.getInstance(this).writableDatabase }
    val waiter = User("u-anna", "Петрова", "Анна", null, null, "1234", "r-waiter", "Официант")
    val cook = User("u-ivan", "Иванов", "Иван", null, null, null, "r-waiter", "Официант")
    val latte = product("p-latte", "Латте", "170.00")
    private var server: MobileServer? = null

    /** Token and feature as the cloud sync and the advanced settings leave them; the waiter has the mobile right, the cook not. */
    fun start(token: String = TOKEN, features: Set<String> = setOf(SettingsHelper.FEATURE_MOBILE)): LoopbackTerminal {
        // Settings are written before the server starts, so its first request already sees the
        // token and features.
        settings.mobileToken = token
        settings.features = features
        TerminalStore.putRole("r-waiter", "Официант")
        TerminalStore.putUser(waiter)
        TerminalStore.putUser(cook)
        TerminalStore.putProduct(latte, "4600000000017")
        EmployeeRight.import(database, listOf(
            EmployeeRight(waiter.uuid, EmployeeRight.Right.mobile),
            EmployeeRight(waiter.uuid, EmployeeRight.Right.voice),
            EmployeeRight(cook.uuid, EmployeeRight.Right.voice)))
        // Started last, once users, products and rights exist.
        server = MobileServer(this).also { it.start() }
        return this
    }

    fun stop() {
        // Waits up to 2 seconds for the server thread to end, so the next test's server can take
        // the same port.
        server?.run { close(); join(2000) }
        TerminalStore.reset()
        resetDatabases()
    }

    companion object {
        const val TOKEN = "3f1c2a9e-terminal-token"

        /** Closes the database helpers, process singletons, so the next use opens them anew. */
        fun resetDatabases() = listOf(DatabaseHelper::class.java, ActionsDBHelper::class.java).forEach { cls ->
            val field = cls.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? SQLiteOpenHelper)?.close()
            // Without clearing the field, getInstance would hand back the helper just closed.
            field.set(null, null)
        }

        /**
         * The price is parsed from a string to keep its scale: "170.00" has scale 2, and
         * BigDecimal.equals compares scale, so the test's equality check holds.
         */
        fun product(uuid: String, name: String, price: String) = ProductItem.Product(
            uuid, null, uuid, name, TaxNumber.NO_VAT, ProductType.NORMAL, BigDecimal(price), BigDecimal.ZERO,
            BigDecimal.TEN, null, Measure("шт", 0, 796), null, null, null, null, null, false, false)

        /** Runs the main looper (its clock too) until [done] holds, the link's replies being posted to it. */
        fun awaitMain(seconds: Long = 10, done: () -> Boolean) {
            // The deadline is wall-clock time, since idleFor moves only the looper's clock.
            val end = System.currentTimeMillis() + seconds * 1000
            while (!done() && System.currentTimeMillis() < end) {
                // Advancing the paused main looper 50 ms lets delayed posts run; the 20 ms sleep
                // gives the client and server threads real time to reply.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            // Runs what was posted during the last round before done() is checked a final time.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out waiting for the terminal", done())
        }
    }
}

/** The host's job scheduler, keeping the work enqueued to a JobIntentService (Robolectric's drops it) for a test to run. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkKeepingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        // Synchronized, as enqueue may come from a worker thread while a test reads the list.
        synchronized(enqueued) { enqueued += job.service.className to work.intent }
        // Still passed on, so Robolectric's own scheduler keeps its bookkeeping.
        return super.enqueue(job, work)
    }

    companion object {
        /**
         * Static across tests; reset() must run between them or single() sees earlier work.
         */
        val enqueued = mutableListOf<Pair<String, Intent>>()

        /** Forgets the work kept, and androidx's enqueuers cached per service (each holds the scheduler of the test that made it). */
        fun reset() {
            synchronized(enqueued) { enqueued.clear() }
            (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }

        /** Hands [work] to [service] as the host runs a job: onHandleWork on a worker thread. */
        fun handOver(service: JobIntentService, work: Intent) {
            // onHandleWork is protected, hence reflection.
            val handle = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            // Waits at most 10 seconds; past that the test goes on with the work still running.
            Thread { handle.invoke(service, work) }.apply { start(); join(10_000) }
        }
    }
}
