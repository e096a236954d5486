/*
 * Runs a background job that fiscalizes one saved order. start enqueues unique work per order
 * UUID, and doWork loads the order, checks that it awaits fiscalization, builds a sell receipt and
 * hands it to FiscalizationHelper.print. The print callback records a success or error Action. On
 * success it also marks the order done and updates the external order state. Either way it then
 * broadcasts an order-changed event. makePrintReceipt and makePayments turn stored order data into
 * Evotor receipt objects, and failures show up as Action records and toasts.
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
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.evotor.framework.component.PaymentPerformer
import ru.evotor.framework.payment.PaymentSystem
import ru.evotor.framework.receipt.Payment
import ru.evotor.framework.receipt.PrintGroup
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotor.restaurant.EvoApp
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.net.UpdateExternalOrderRequest
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotor.restaurant.extra.ReceiptExtra
import ru.lorvabex.evotor.restaurant.helpers.EvoPrintConfig
import ru.lorvabex.evotor.restaurant.helpers.EvoReceiptFiscalization
import ru.lorvabex.evotor.restaurant.helpers.FiscalizationHelper
import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder
import ru.lorvabex.evotor.restaurant.qrpayment.SupportedPayment
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.getFullName

class FiscalizationWorker(context: Context, workerParams: WorkerParameters):CoroutineWorker(context, workerParams) {
    companion object {
        private const val UUID_ORDER = "uuid_order"
        private const val WORK_NAME = "ficalization_order"
        /**
         * Uses a work name built from the order UUID with the KEEP policy, so a second call for
         * the same order does not add another run while the first is unfinished. Retries back off
         * linearly from 10 seconds, giving 10 s, then 20 s, and so on.
         */
        fun start(context: Context, uuidOrder: String):LiveData<WorkInfo> {
            val data = Data.Builder()
                .putString(UUID_ORDER, uuidOrder)
                .build()
            val request = OneTimeWorkRequestBuilder<FiscalizationWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .build()
            WorkManager
                .getInstance(context)
                .enqueueUniqueWork("${WORK_NAME}_$uuidOrder", ExistingWorkPolicy.KEEP, request)

            return WorkManager.getInstance(context)
                .getWorkInfoByIdLiveData(request.id)
        }
    }

    private val databaseHelper by lazy {
        DatabaseHelper.getInstance(context)
    }
    private val fiscalizationHelper by lazy {
        FiscalizationHelper(context)
    }
    /**
     * Uses the signed-in user, or the first known user when nobody is signed in. It throws when
     * neither exists, and first() throws on an empty list. Because it is lazy, any throw happens
     * at its first use, not at construction.
     */
    private val user by lazy {
        requireNotNull(UserApi.getAuthenticatedUser(context) ?: UserApi.getAllUsers(context)?.first())
    }

    override suspend fun doWork(): Result {
        // The database reads and writes below run on the IO dispatcher, not on the worker's
        // default context.
        return withContext(Dispatchers.IO) {
            try {
                val uuidOrder = requireNotNull(inputData.getString(UUID_ORDER))
                val writableDatabase = databaseHelper.writableDatabase
                val order = Order.select(writableDatabase, uuidOrder)
                    ?: return@withContext Result.success()

                // Only orders waiting for fiscalization go on. The success callback sets
                // nextAction to done, so a repeated run for an already fiscalized order stops here
                // without printing again.
                if(order.nextAction != Order.NextAction.fiscalization)
                    return@withContext Result.success()
                // A missing payments map is left to makePayments, which throws
                if(order.paymentDetails == null || order.paymentDetails?.payments?.isEmpty() == true) {
                    val type = Action.Type.fiscalizationError
                    val user = user.getFullName()
                    val jsonObject = JSONObject()
                        .put("error", "Отсутсвует список платежей. Фискализация отменена")
                    Action(order, type, user, jsonObject)
                        .writeAsync(applicationContext)
                    return@withContext Result.success()
                }


                val printReceipt = makePrintReceipt(order)
                // The receipt extras attach the order id, uuid, queue number, user uuid and table
                // number. The phone and email from the payment details go into the print config
                // alongside them.
                fiscalizationHelper.print(
                    printReceipt,
                    EvoPrintConfig(
                        Receipt.Type.SELL,
                        ReceiptExtra(order.id, order.uuid, order.queueNumber, null, order.userUuid,
                                order.table?.number).toSetExtra(),
                        user.uuid,
                        user.getFullName(),
                        null,
                        order.paymentDetails?.phone,
                        order.paymentDetails?.email)
                ) { result: kotlin.Result<EvoReceiptFiscalization> ->
                    result.getOrNull()?.let { evoPrintResult ->
                        val type = Action.Type.fiscalizationSuccess
                        val user = evoPrintResult.userName
                        val jsonObject = JSONObject()
                            .put("paid_total", order.totalWithoutDocumentDiscount)
                            .put("receipt_number", evoPrintResult.receiptNumber)
                        Action(order, type, user, jsonObject)
                            .writeAsync(applicationContext)

                        // Saving done here is what makes later runs stop at the nextAction check
                        // above.
                        order.nextAction = Order.NextAction.done
                        order.write(databaseHelper.writableDatabase)
                        order.externalUuid?.let {
                            val app = applicationContext as EvoApp
                            // Launched in the application scope rather than the worker's scope, so
                            // the update does not depend on this worker's lifetime. A failure only
                            // shows a toast and leaves the local order marked done.
                            app.applicationScope.launch {
                                try {
                                    ServerAPI.API.updateStateExternalOrder(it, UpdateExternalOrderRequest(
                                        ExtOrder.State.DONE, "from terminal"
                                    ))
                                } catch (exc: Exception) {
                                    LogHelper.postToastMessage(applicationContext, exc.localizedMessage ?: "Ошибка обновления состояния внешнего заказа")
                                }
                            }
                        }
                    }
                    // Logged as an error Action with the exception text, or an empty string when
                    // the exception has no message. The order keeps nextAction fiscalization, so a
                    // later start for it will try again.
                    result.exceptionOrNull()?.let { exception ->
                        val type = Action.Type.fiscalizationError
                        val user = user.getFullName()
                        val jsonObject = JSONObject()
                            .put("error", exception.localizedMessage ?: "")
                        Action(order, type, user, jsonObject)
                            .writeAsync(applicationContext)
                        LogHelper.postToastMessage(applicationContext, exception.localizedMessage)
                    }
                    // Sent after either outcome, success or error, carrying this order's UUID.
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(OrderChangedEvent(order.uuid).toIntent())
                }
                Result.success()
            } catch(exc: Exception) {
                LogHelper.postToastMessage(applicationContext, exc.localizedMessage)
                Result.success()
            }
        }
    }

    private fun makePrintReceipt(order: Order): Receipt.PrintReceipt {
        val contactForFiscalReceipt = order.paymentDetails?.email ?: order.paymentDetails?.phone
        // Email takes priority over phone. The flag is true when there is no contact or when
        // payment intent is used. For example, a null email and a set phone with usePaymentIntent
        // false gives false.
        val linkForFiscalReceipt = contactForFiscalReceipt == null || order.usePaymentIntent

        val printGroup = PrintGroup(UUID.randomUUID().toString(), PrintGroup.Type.CASH_RECEIPT,
            null, null, null, null, linkForFiscalReceipt, null, null)

        // Positions with zero or negative quantity are dropped before mapping. Credit positions
        // get their index within the filtered list, so quantities [2, 0, 1] give indices 0 and 1.
        val positions =
        if(order.usePaymentIntent)
            order.positions
                .filter { it.quantity > BigDecimal.ZERO }
                .mapIndexed { index, position ->
                    position.toCreditPosition(applicationContext, index)
                }
        else
            order.positions
                .filter { it.quantity > BigDecimal.ZERO }
                .map { position ->
                    position.toPosition(applicationContext)
                }


        val payments = makePayments(order.paymentDetails?.payments)

        return Receipt.PrintReceipt(printGroup, positions, payments, HashMap(), HashMap())
    }

    /**
     * Builds one Payment per map entry, each with new random UUIDs. Every payment is credited to
     * this app's package and this worker class. The entry's total is both the Payment amount and
     * its value in the returned map.
     */
    private fun makePayments(payments: Map<SupportedPayment, BigDecimal>?): HashMap<Payment, BigDecimal> {
        val hashMapPaymenst = HashMap<Payment, BigDecimal>()
        if(payments === null) {
            throw RuntimeException("Отсутствует список платежей.")
        }
        payments.forEach { (supportedPayment, total) ->
            val paymentType = when (supportedPayment) {
                SupportedPayment.CASH -> ru.evotor.framework.payment.PaymentType.CASH
                SupportedPayment.QRPAY -> ru.evotor.framework.payment.PaymentType.ELECTRON
            }
            val paymentSystem = PaymentSystem(
                paymentType,
                "Интернет-платеж",
                applicationContext.packageName
            )
            val paymentDoc = Payment(
                UUID.randomUUID().toString(),
                total,
                null,
                PaymentPerformer(
                    paymentSystem,
                    applicationContext.packageName,
                    FiscalizationWorker::class.java.name,
                    applicationContext.getString(R.string.app_uuid),
                    applicationContext.getString(R.string.app_name)
                ),
                null,
                null,
                UUID.randomUUID().toString()
            )
            // Each Payment gets fresh UUIDs, so two entries with equal totals still produce two
            // separate payments in the map.
            hashMapPaymenst[paymentDoc] = total
        }
        return hashMapPaymenst
    }
}
