/*
 * Runs the database status check as background work and acts on its outcome: a healthy result is
 * only logged, a maintenance result shows a cleanup notification, and an error result or a thrown
 * exception is logged and reported as failure. The companion schedules either a single run or a
 * weekly repeat. Each is enqueued under its own unique name, so repeated calls do not stack up
 * duplicate work.
 */
package ru.lorvabex.evotor.restaurant.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lorvabex.evotor.restaurant.helpers.NotificationHelper
import ru.lorvabex.evotor.restaurant.usecase.CheckDatabaseStatusUseCase
import ru.lorvabex.helpers.LogHelper

class CheckDatabaseStatusWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Switches to the IO dispatcher so the use case runs off the worker's default dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val useCase = CheckDatabaseStatusUseCase()

        return@withContext try {
            when (val result = useCase.execute(applicationContext)) {
                is CheckDatabaseStatusUseCase.DatabaseCheckResult.Healthy -> {
                    LogHelper.postDebugMessage(applicationContext, "Database is healthy")
                    Result.success()
                }

                is CheckDatabaseStatusUseCase.DatabaseCheckResult.MaintenanceRequired -> {
                    // Counts as success because the check itself worked; the notification carries
                    // the message to the user.
                    NotificationHelper(applicationContext).showDatabaseCleanupNotification(result.message)
                    Result.success()
                }

                is CheckDatabaseStatusUseCase.DatabaseCheckResult.Error -> {
                    LogHelper.postDebugMessage(
                        applicationContext,
                        "Ошибка проверки базы данных: ${result.exception.message}"
                    )
                    // Failure rather than retry, so WorkManager does not rerun this attempt with
                    // backoff.
                    Result.failure()
                }
            }
        } catch (e: Exception) {
            LogHelper.postDebugMessage(applicationContext, "Ошибка проверки базы: ${e.message}")
            Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "check_database_status_work"

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(CheckDatabaseStatusWorker::class.java)
                .build()

            // KEEP ignores a new request while one with the same name is still pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request
            )
        }

        private const val PERIODIC_WORK_NAME = "check_database_status_periodic_work"
        private const val PERIODIC_INTERVAL_DAYS = 7L

        fun enqueuePeriodic(context: Context) {
            val request = PeriodicWorkRequest.Builder(
                CheckDatabaseStatusWorker::class.java,
                PERIODIC_INTERVAL_DAYS, TimeUnit.DAYS
            ).build()

            // KEEP leaves an existing weekly schedule as it is, so calling this again does not
            // reset the interval.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
