/*
 * Closes out a restaurant order once its receipt has been fiscalized, running as a WorkManager
 * coroutine job. start enqueues one unique job per receipt UUID and returns live status for that
 * request. doWork runs on the IO dispatcher and loads the receipt. If the receipt's extra marks
 * the order as closed, it records a fiscalization-success action, sets the order's next action to
 * done, saves it and broadcasts an order-changed event. Any exception becomes a toast and a failed
 * result.
 */
package ru.lorvabex.evotor.restaurant.workers

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.evotor.framework.receipt.ReceiptApi
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotor.restaurant.extra.ReceiptExtra
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.fullName

class ReceiptProcessorWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    /**
     * Falls back to the first of all users when nobody is authenticated; if no user is found this
     * throws inside doWork's try and ends as a failure.
     */
    private val user by lazy {
        requireNotNull(UserApi.getAuthenticatedUser(context)
                ?: UserApi.getAllUsers(context)?.first())
    }
    val databaseHelper by lazy { DatabaseHelper.getInstance(context) }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val uuidReceipt = inputData.getString(KEY_RECEIPT_UUID)
                    ?: throw RuntimeException("Отсутствует идентификатор чека.")

            val receipt = ReceiptApi.getReceipt(applicationContext, uuidReceipt)
                    ?: throw RuntimeException("Не найден чек с идентификатором $uuidReceipt.")

            // A receipt without extra data, or one that does not close an order, is not an error,
            // so the work succeeds without writing anything.
            val receiptExtra = ReceiptExtra.from(receipt)?.takeIf { it.orderClose == true }
                    ?: return@withContext Result.success()


            // A missing order likewise ends in success rather than failure.
            val order = Order.select(databaseHelper.writableDatabase, receiptExtra.orderUuid)
                    ?: return@withContext Result.success()

            Action(
                    order,
                    Action.Type.fiscalizationSuccess,
                    user.fullName.orEmpty(),
                    JSONObject().apply {
                        put("paid_total", order.totalWithoutDocumentDiscount)
                        put("receipt_number", receipt.header.number)
                    }
            ).writeAsync(applicationContext)

            // Changed only after the action has been queued, and saved before the broadcast so
            // listeners reading the database see the done state.
            order.nextAction = Order.NextAction.done
            order.write(databaseHelper.writableDatabase)

            LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(OrderChangedEvent(order.uuid).toIntent())

            Result.success()
        } catch (e: Exception) {
            LogHelper.postToastMessage(applicationContext, e.localizedMessage)
            Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "fiscalization_worker_use_sell_api"
        private const val KEY_RECEIPT_UUID = "uuid_order"

        /**
         * Запустить воркер для фискализации заказа.
         * @param context [Context]
         * @param uuidReceipt UUID чека.
         */
        fun start(context: Context, uuidReceipt: String): LiveData<WorkInfo> = OneTimeWorkRequestBuilder<ReceiptProcessorWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setInputData(Data.Builder().putString(KEY_RECEIPT_UUID, uuidReceipt).build())
                .build()
                .let {
                    // The unique name joins WORK_NAME and the receipt UUID, e.g. receipt "r1"
                    // gives "fiscalization_worker_use_sell_api_r1"; KEEP leaves an existing job
                    // with that name in place.
                    WorkManager.getInstance(context).enqueueUniqueWork("${WORK_NAME}_$uuidReceipt", ExistingWorkPolicy.KEEP, it)
                    WorkManager.getInstance(context).getWorkInfoByIdLiveData(it.id)
                }
    }
}
