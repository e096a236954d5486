/*
 * Cancels a QR payment in the background with WorkManager, then reconciles the order with whatever
 * state the server reports. start enqueues a job named after the payment uuid, with a network
 * constraint and linear backoff, and passes the uuid and the order JSON as input. doWork parses
 * the order, reads the payment state and branches. A created payment is deleted and then polled, a
 * paid one is saved locally and announced, and canceled or returned payments end the job
 * successfully.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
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

import com.google.gson.reflect.TypeToken

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.apis.PaymentAPI
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.helpers.retrofit.CommonHandler

class DeletePaymentWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val WORK_NAME = "delete_qr_payment"
        private const val ARG_UUID_PAYMENT = "uuid_payment"
        private const val ARG_PAYLOAD = "order"
        private const val NUM_OF_RETRIES_DELETE = 10

        /**
         * With ExistingWorkPolicy.KEEP, a call made while work for the same uuid is still pending
         * or running leaves that existing job in place.
         */
        fun start(context: Context, uuidPayment: String, payload: String) : LiveData<WorkInfo> {

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val dataBuilder = Data.Builder()
            dataBuilder.putString(ARG_UUID_PAYMENT, uuidPayment)
            dataBuilder.putString(ARG_PAYLOAD, payload)
            val data = dataBuilder.build()

            val request = OneTimeWorkRequest.Builder(DeletePaymentWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10000,
                    TimeUnit.MILLISECONDS)
                .setInputData(data)
                .build()

            val workManager = WorkManager.getInstance(context)
            // The uuid suffix lets different payments be cancelled in parallel, while repeated
            // requests for one payment collapse into one job.
            val uniqueWorkName = WORK_NAME + "_" + uuidPayment
            workManager.enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.KEEP, request)

            return WorkManager.getInstance(context).getWorkInfoByIdLiveData(request.id)
        }
    }

    /**
     * Counts status re-checks made by processState within a single doWork run.
     */
    var countRequestDeleted = 0

    override suspend fun doWork(): Result {

        countRequestDeleted = 0

        val uuidPayment = requireNotNull(inputData.getString(ARG_UUID_PAYMENT))
        val payload = inputData.getString(ARG_PAYLOAD)
        // A missing uuid, missing payload or unparsable payload throws here, outside the try
        // block, so it escapes doWork instead of becoming a retry.
        val order = requireNotNull(payload?.let { ServerAPI.GSON.fromJson<Order>(it, object : TypeToken<Order>() {}.type) })

        // runAttemptCount starts at 0, so the job runs at most six times before failing for good.
        if(runAttemptCount > 5) {
            return Result.failure()
        }

        return withContext(Dispatchers.IO) {
            try {

                // Null means the status call failed or returned no body, so the job is retried
                // later.
                val status = checkStatusForDeleting(uuidPayment) ?: return@withContext Result.retry()
                when(status) {
                    PaymentState.created ->  deletePayment(uuidPayment, order)
                    PaymentState.paid -> writeActionFiscalization(order)
                    PaymentState.canceled -> Result.success()
                    PaymentState.returned -> Result.success()
                }
            } catch (ex: Exception) {
                // Any other error, such as a failing delete call, is shown as a toast and retried.
                LogHelper.postToastMessage(applicationContext, ex.localizedMessage)
                Result.retry()
            }
        }
    }

    private suspend fun checkStatusForDeleting(uuidPayment: String) : PaymentState? {
        return try {
            val statusResponse = PaymentAPI.API.getStatus(uuidPayment)
            CommonHandler.throwIfError(statusResponse)
            val response = statusResponse.body()
            response?.state ?: throw RuntimeException("Пустой ответ сервера")
        } catch (ex: Exception) {
            // Swallowing the error lets each caller choose a retry instead of a failure.
            null
        }
    }

    private suspend fun deletePayment(uuidPayment: String, order: Order) : Result {
        val deleteResponse = PaymentAPI.API.delete(uuidPayment)
        CommonHandler.throwIfError(deleteResponse)
        val response = deleteResponse.body() ?: throw RuntimeException("Пустой ответ сервера")
        // The state returned by the delete call goes through the same handling as a freshly
        // fetched state.
        return processState(uuidPayment, response.state, order)
    }

    private fun writeActionFiscalization(order: Order) : Result {

        // The payment went through but was not fiscalized, so the order is saved and a change
        // event lets listeners refresh.
        LogHelper.postToastMessage(applicationContext, "Заказ ${order.id}, был оплачен но не фискализирован.")
        val database = DatabaseHelper.getInstance(applicationContext).writableDatabase

        order.write(database)

        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(OrderChangedEvent(order.uuid).toIntent())

        return Result.success()
    }

    // While the payment is still "created", re-check its status every 2 seconds up to the retry limit
    private suspend fun processState(uuidPayment: String, state: PaymentState, order: Order) : Result {
        return when(state) {
            PaymentState.created -> {
                // The counter starts at 0 and the check is <=, so values 0 through 10 pass. That
                // allows 11 re-checks, about 22 seconds of waiting, before a retry.
                if(countRequestDeleted <= NUM_OF_RETRIES_DELETE) {
                    delay(2000)
                    countRequestDeleted++
                    val newState = checkStatusForDeleting(uuidPayment) ?: return Result.retry()
                    // The recursion depth is bounded by countRequestDeleted.
                    processState(uuidPayment, newState, order)
                } else {
                    Result.retry()
                }
            }
            PaymentState.paid -> writeActionFiscalization(order)
            PaymentState.canceled -> Result.success()
            PaymentState.returned -> Result.success()
        }
    }
}
