/*
 * Deletes closed orders up to a given end date in the background, then reports the outcome. The
 * companion's start enqueues a single unique job that carries the end timestamp, and returns
 * LiveData for that request. doWork reads the timestamp and counts the matching orders, finishing
 * at once if there are none. Otherwise it hands deletion to TruncateDatabaseUseCase, whose
 * callback reports either a running deleted count or a vacuum phase. Each callback is mirrored
 * into WorkManager progress data and a notification. The notification is cancelled on the empty,
 * success and failure paths.
 */
package ru.lorvabex.evotor.restaurant.workers

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.helpers.NotificationHelper
import ru.lorvabex.evotor.restaurant.usecase.TruncateDatabaseUseCase
import java.util.Date

class TruncateDatabaseWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {


    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val notificationHelper = NotificationHelper(applicationContext)

        try {
            val dbHelper = DatabaseHelper.getInstance(applicationContext)
            val actionsDbHelper = ActionsDBHelper.getInstance(applicationContext)
            val truncateUseCase = TruncateDatabaseUseCase(dbHelper, actionsDbHelper)

            // A missing or non-positive timestamp reads as 0, which takeIf turns into null.
            // requireNotNull then throws, and the catch block below turns that into a failure
            // result.
            val periodEnd = requireNotNull(inputData.getLong(DATA_PERIOD_END, 0).takeIf { it > 0 })
            val endDate = Date(periodEnd)

            val totalOrders = Order.countClosedOrders(dbHelper.readableDatabase, endDate)
            if (totalOrders == 0) {
                notificationHelper.cancelDatabaseCleanupNotification()
                return@withContext Result.success()
            }

            notificationHelper.showDatabaseCleanupProgress(
                0,
                "Удаление заказов..."
            )

            // execute yields a Kotlin Result. getOrThrow rethrows its failure, so use-case errors
            // reach the same catch block as every other error.
            val result = truncateUseCase.execute(endDate) { progressState ->
                when (progressState) {
                    is TruncateDatabaseUseCase.ProgressState.Deleting -> {
                        // Integer arithmetic truncates the percentage, for example 37 deleted of
                        // 120 gives 3700 / 120 = 30.
                        val progressPercent = (progressState.deleted * 100 / totalOrders)
                        setProgressAsync(workDataOf(
                            WORK_PROGRESS to progressPercent
                        ))

                        notificationHelper.showDatabaseCleanupProgress(
                            progressPercent,
                            "Удалено заказов: ${progressState.deleted} из $totalOrders"
                        )
                    }
                    // Vacuuming has no per-order count, so -1 is published to tell observers of
                    // WORK_PROGRESS that progress is indeterminate.
                    TruncateDatabaseUseCase.ProgressState.Vacuuming -> {
                        setProgressAsync(workDataOf(
                            WORK_PROGRESS to -1
                        ))

                        notificationHelper.showDatabaseCleanupVacuumProgress(
                            "Оптимизация базы данных (VACUUM)..."
                        )
                    }
                }
            }.getOrThrow()

            notificationHelper.cancelDatabaseCleanupNotification()


            Result.success(workDataOf(
                WORK_RESULT_MESSAGE to result.formatResult()
            ))

        } catch (e: Exception) {
            notificationHelper.cancelDatabaseCleanupNotification()

            // The output key here is a literal, not one of the companion constants, so observers
            // must read "error_message" directly.
            Result.failure(workDataOf(
                "error_message" to (e.message ?: "Неизвестная ошибка")
            ))
        }
    }

    companion object {
        private const val WORK_NAME = "truncate_database_work"

        /**
         * This key is private because only start writes it and only doWork reads it.
         */
        private const val DATA_PERIOD_END = "period_end"

        const val WORK_PROGRESS = "progress"
        const val WORK_RESULT_MESSAGE = "result_message"

        fun start(context: Context, end: Date): LiveData<WorkInfo?> {
            val workRequest = OneTimeWorkRequestBuilder<TruncateDatabaseWorker>()
                .setInputData(workDataOf(DATA_PERIOD_END to end.time))
                .build()

            val workManager = WorkManager.getInstance(context)
            // Under KEEP, if work named WORK_NAME is already pending or running, it stays in place
            // and this request is not added.
            workManager.enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                workRequest
            )

            return workManager.getWorkInfoByIdLiveData(workRequest.id)
        }
    }
}
