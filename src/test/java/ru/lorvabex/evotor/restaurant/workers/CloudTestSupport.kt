package ru.lorvabex.evotor.restaurant.workers

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.Constants
import stubs.cloud.CloudServer
import java.net.BindException
import java.net.URI
import java.time.Duration
import java.util.IdentityHashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** Shared set-up of the cloud job tests: WorkManager on this thread's executors, the terminal's signed-in user. */
object CloudTestSupport {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** What WorkManagerTestInitHelper does: a WorkManager of in-memory data whose executors run on the caller's thread. */
    fun initWorkManager(): WorkManager {
        // a validated Wi-Fi network, so that work needing a connection runs; the constraint trackers
        // are process singletons bound to an earlier test's application: dropped
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // Nulling the cached instance makes the next lookup build trackers for the current
        // application and its shadowed connectivity.
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Both executors run tasks inline on the calling thread, so WorkManager's own steps never
        // run on a background thread.
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
        // Entries are keyed by JobInfo instance, so first-seen times from an earlier test must not
        // carry over.
        jobsSeen.clear()
        // Replaces the process-wide instance that WorkManager.getInstance returns; the last
        // argument asks for an in-memory database.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        return WorkManager.getInstance(app)
    }

    /**
     * Starts the cloud stand-in at the build's cloud root (Constants.SERVER_ROOT). The port may be held
     * for a while by another test run on this machine: binding is retried for up to a minute.
     */
    fun startCloud(): CloudServer {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (true) {
            try {
                return CloudServer(URI(Constants.SERVER_ROOT).port).start()
            } catch (e: BindException) {
                // Once a minute has passed, the last BindException is rethrown unchanged.
                if (System.nanoTime() > deadline) throw e
                // At 500 ms between tries, the minute allows about 120 attempts.
                Thread.sleep(500)
            }
        }
    }

    /** Signs in a cashier whose role holds the given grants. */
    fun signIn(vararg grants: String) {
        TerminalStore.reset()
        TerminalStore.putRole("role-admin", "Администратор", *grants)
        TerminalStore.putUser(User("user-1", "Иванова", "Анна", null, null, null, "role-admin", "Администратор"))
        TerminalStore.authenticatedUserUuid = "user-1"
    }

    /** Runs the main looper (its clock too) until [condition] holds, for at most ~10 s. */
    fun await(what: String, state: () -> Any? = { null }, condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (true) {
            // Each round moves the main looper's clock on by 50 ms, so delayed messages and job
            // latencies fall due even though little real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // This runs after idling, so the uptime it reads already includes this round's 50 ms.
            runDueJobs()
            if (condition()) return
            // The timeout message includes the current state; when state gives null, nothing is
            // appended.
            check(System.nanoTime() < deadline) { "timed out waiting for $what ${state() ?: ""}" }
            // Real sleep gives OkHttp and server threads time to answer between rounds.
            Thread.sleep(20)
        }
    }

    /**
     * Keyed by identity: a job scheduled again gets a new JobInfo and starts its delay count
     * afresh.
     */
    private val jobsSeen = IdentityHashMap<JobInfo, Long>()

    /**
     * The job host's part: WorkManager's jobs, once their delay has passed on the main looper's clock, are
     * started as SystemJobService starts them. (Its in-process scheduler alone never starts a periodic work
     * with an initial delay while that clock stands still.)
     */
    private fun runDueJobs() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        val now = SystemClock.uptimeMillis()
        for (job in scheduler.allPendingJobs) {
            // Jobs without a work spec id are not WorkManager's and are left pending.
            val workSpecId = job.extras.getString("EXTRA_WORK_SPEC_ID") ?: continue
            // Latency counts from the round a job was first seen, not from when it was scheduled;
            // a job with minLatency 0 starts in that same round.
            if (now - jobsSeen.getOrPut(job) { now } < job.minLatencyMillis) continue
            // The job is cancelled first, so the next round does not start the same work again.
            scheduler.cancel(job.id)
            WorkManagerImpl.getInstance(app).startWork(workSpecId)
        }
    }

    /** Waits until the unique work [name] has finished. */
    fun awaitWork(name: String): List<WorkInfo> {
        val infos = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get() }
        // An empty list means nothing is enqueued yet, which does not count as done. Periodic work
        // never reaches a finished state, so this waits only on one-time work.
        await("work $name", infos) { infos().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } } }
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
    }
}

/**
 * Retrofit as it runs on Android, calling back on the main thread (on a plain JVM it finds no such executor and
 * calls back on OkHttp's threads). For tests with @Config(shadows = [ShadowRetrofitPlatform::class], instrumentedPackages = ["retrofit2"]).
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
class ShadowRetrofitPlatform {
    /**
     * Callbacks run only when the main looper is idled, as await does each round.
     */
    @Implementation
    protected fun defaultCallbackExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
