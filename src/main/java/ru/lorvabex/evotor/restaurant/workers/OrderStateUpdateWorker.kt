/*
 * Reports a local order's final state to an external order system as background work. start
 * enqueues one unique job per order UUID, requiring network and using linear backoff, and returns
 * LiveData for that request. doWork loads the order, quietly succeeds when it is missing, has no
 * external UUID, or is neither done nor cancelled, and otherwise sends the new state. Errors lead
 * to a retry while the attempt count is below the limit, then to failure.
 */
package ru.lorvabex.evotor.restaurant.workers

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.net.UpdateExternalOrderRequest
import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder
import ru.lorvabex.evotorhelpers.LogHelper

class OrderStateUpdateWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    /**
     * Created lazily, on first use inside doWork.
     */
    private val databaseHelper: DatabaseHelper by lazy {
        DatabaseHelper.getInstance(context)
    }

    /**
     * Runs on the IO dispatcher because both the database read and the server call block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        return@withContext try {
            // A missing input UUID throws here, and the outer catch turns that into a retry or a
            // failure.
            val uuidOrder = requireNotNull(inputData.getString(UUID_ORDER))
            val order = Order.select(databaseHelper.writableDatabase, uuidOrder)

            // Returns success, not failure, so an order that cannot be reported is not retried.
            if (order == null) {
                return@withContext Result.success()
            }

            val externalUuid = order.externalUuid
            if (externalUuid == null) {
                return@withContext Result.success()
            }

            try {
                // Only finished or cancelled orders are reported to the external system
                val nextState = when (order.nextAction) {
                    Order.NextAction.done -> ExtOrder.State.DONE
                    Order.NextAction.canceled -> ExtOrder.State.CANCELED
                    else -> null
                } ?: return@withContext Result.success()

                ServerAPI.API.updateStateExternalOrder(
                    externalUuid,
                    UpdateExternalOrderRequest(
                        nextState,
                        "from terminal"
                    )
                )
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception has no localized message.
                LogHelper.postToastMessage(
                    applicationContext, e.localizedMessage ?: "Ошибка обновления состояния внешнего заказа"
                )
                // Any failure of the state request is shown as a toast and retried up to the same
                // attempt limit as other errors before the work is marked failed.
                return@withContext if (runAttemptCount < MAX_ATTEMPT_COUNT) Result.retry() else Result.failure()
            }

            return@withContext Result.success()
        } catch (e: Exception) {
            LogHelper.postDebugMessage(applicationContext, "unable set state: ${e.message}")
            // runAttemptCount starts at 0, so runs 0, 1 and 2 retry and the run with count 3
            // fails, giving at most four runs.
            return@withContext if (runAttemptCount < MAX_ATTEMPT_COUNT) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "OrderStateOrder"
        private const val UUID_ORDER = "uuid_order"
        private const val MAX_ATTEMPT_COUNT = 3

        fun start(context: Context, uuidOrder: String): LiveData<WorkInfo> {
            val inputData: Data = Data.Builder()
                .putString(UUID_ORDER, uuidOrder)
                .build()
            // Linear backoff multiplies 10 s by the attempt count, so the retry delays are about
            // 10 s, 20 s and 30 s.
            val builder: OneTimeWorkRequest.Builder =
                OneTimeWorkRequest.Builder(OrderStateUpdateWorker::class.java)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                    .setInputData(inputData)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            val request = builder.build()
            // The name includes the order UUID, so REPLACE cancels only a pending job for the same
            // order and leaves other orders' jobs alone.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME + "_" + uuidOrder, ExistingWorkPolicy.REPLACE, request)
            // Observes this request by its id, so the caller sees only this attempt's progress.
            return WorkManager.getInstance(context).getWorkInfoByIdLiveData(request.id)
        }
    }
}
