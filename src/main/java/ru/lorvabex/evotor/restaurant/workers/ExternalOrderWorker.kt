/*
 * Periodically fetches external orders from the server and mirrors them into the local order
 * database. A unique periodic WorkManager job runs doWork, which asks the server for orders
 * changed since a stored timestamp and passes each one to processOrder. After the batch it stores
 * the latest updatedAt as the next starting point. processOrder creates orders not yet known
 * locally through createOrder, or reacts to a changed server state before saving the server's
 * details. Failures return retry, and a counter in the companion object, shared across worker
 * runs, makes the user see an error only after the third failure in a row.
 */
package ru.lorvabex.evotor.restaurant.workers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import ru.evotor.framework.inventory.InventoryApi
import ru.evotor.framework.inventory.ProductItem
import ru.lorvabex.evotor.restaurant.EvoApp
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotor.restaurant.helpers.NotificationHelper
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.isAlcohol
import ru.lorvabex.evotorhelpers.isMarked
import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.timeSeconds
import ru.lorvabex.helpers.retrofit.CommonHandler

class ExternalOrderWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    // Переменная для определения количества ошибок подряд
    // Пользователь уведомляется после 3 ошибок подряд
    companion object {
        private const val WORK_NAME = "update_external_order"

        /**
         * Lives in the companion object, so it is shared by every worker instance in the process
         * and is lost when the process restarts; it is reset on success, when loading is disabled,
         * and after the user has been notified.
         */
        private var failureCount: Int = 0

        /**
         * Does nothing while loading of external orders is disabled; with force the existing
         * schedule is replaced, otherwise KEEP leaves an already scheduled job and its timer
         * untouched.
         */
        fun start(context: Context, force: Boolean = false) {
            val settingsHelper = SettingsHelper(context)
            if (!settingsHelper.loadExternalOrders) {
                return
            }

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The period of 900_000 ms is 15 minutes; after Result.retry the delay grows
            // exponentially, starting at 10_000 ms.
            val request = PeriodicWorkRequest.Builder(ExternalOrderWorker::class.java, 900_000L, TimeUnit.MILLISECONDS)
                .setInitialDelay(1, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                if (force) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun stop(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }

    private val settingsHelper: SettingsHelper by lazy {
        SettingsHelper(context)
    }

    private val database: SQLiteDatabase by lazy {
        DatabaseHelper.getInstance(context).writableDatabase
    }

    private val notificationHelper: NotificationHelper by lazy {
        NotificationHelper(applicationContext)
    }

    override suspend fun doWork(): Result {
        // A stale error is cleared here too, so turning the setting off leaves no error shown.
        if (!settingsHelper.loadExternalOrders) {
            resetError()
            return Result.success()
        }

        try {
            val lastRequestTime: Long? = settingsHelper.lastRequestTimeExternalOrder
            // Without a stored time the request starts one day back: 86_400_000 ms is 24 hours,
            // and dividing by 1000 gives Unix seconds, the same unit that is stored below.
            val to = lastRequestTime ?: ((System.currentTimeMillis() - 86_400_000) / 1000)
            val response = ServerAPI.API.getExternalOrders(to.toString())
            CommonHandler.throwIfError(response)

            // A null body counts as success and leaves the stored time unchanged.
            val externalOrders = response.body() ?: return Result.success()

            // Обрабатываем внешние заказы
            externalOrders.forEach { processOrder(it) }

            // Reached only if every order was processed; any exception inside the loop skips the
            // timestamp update, so the whole batch is requested again on retry, and orders already
            // handled are then skipped by their unchanged updatedAt.
            resetError()

            // Запоминаем самое позднее время изменения заказов, которое будет отсчетом для следующих запросов
            val newLastRequestTime = externalOrders.maxOfOrNull { it.updatedAt.timeSeconds }
                ?: return Result.success()

            settingsHelper.lastRequestTimeExternalOrder = newLastRequestTime

        } catch (e: Throwable) {
            notifyUserIfNeed(e)
            LogHelper.showDebugException(applicationContext, e)

            // Retried with the exponential backoff set in start.
            return Result.retry()
        }
        return Result.success()
    }

    /**
     * Смотрим есть ли локально такой заказ и если нет, то пытаемся создать
     */
    private fun processOrder(externalOrder: ExtOrder) {
        // Looks up the order by its external uuid; when none exists, createOrder may build it, or
        // it returns null for orders already finished on the server.
        val order = Order.getByExternalUuid(database, externalOrder.uuid) ?: createOrder(externalOrder)

        // если после создания заказ не появился, значит даже не начали его загружать локально
        order ?: return

        // The branches are checked in order, and the first two return before the details are
        // saved, so the stored details change only when the server state differs from the local
        // one. States with no branch of their own, such as DONE, fall through and only update the
        // details.
        when {
            order.externalDetails?.updatedAt == externalOrder.updatedAt ->
                // ничего не делаем, если заказ не был изменен
                return

            // когда не было изменения статуса
            order.externalDetails?.state == externalOrder.state -> return

            // error throws IllegalStateException, which doWork catches and turns into a retry.
            externalOrder.state == ExtOrder.State.NEW ->
                // этого никогда не будет, потому что мы вначале создаем заказ
                error("Локальное состояние заказа не может быть новее состояния на сервере")

            externalOrder.state == ExtOrder.State.PAID ->
                // При оплате заказа сообщаем пользователю
                notificationHelper.showExternalOrderNotification(
                    "Оплачен заказ №${order.getID()}/${externalOrder.number} на сумму ${
                        order.totalWithoutDocumentDiscount.formatCurrencySymbol()
                    }",
                    externalOrder.uuid,
                    externalOrder.state.name
                )

            externalOrder.state == ExtOrder.State.CANCELED ->
                // Если заказ был отменен
                cancelOrder(externalOrder, order)
        }

        // Saves the server's updatedAt and state, so the comparisons above see them on the next
        // run.
        Order.updateExternalDetails(
            database,
            externalOrder.uuid,
            Order.ExternalOrderDetails(externalOrder)
        )
    }

    /**
     * Always notifies the user; only an order whose nextAction is still confirm is switched to
     * canceled and saved, and other orders stay unchanged.
     */
    private fun cancelOrder(externalOrder: ExtOrder, order: Order) {
        notificationHelper.showExternalOrderNotification(
            "Отмена заказа №${order.getID()}/${externalOrder.number} на сумму ${
                order.totalWithoutDocumentDiscount.formatCurrencySymbol()
            }",
            externalOrder.uuid,
            externalOrder.state.name
        )

        when {
            // Если заказ в процессе подтверждения, помечаем его как отмененный
            order.nextAction == Order.NextAction.confirm -> {
                order.nextAction = Order.NextAction.canceled
                order.write(database)
            }

            // Если заказ уже подтвержден, ничего не делаем

        }
    }

    /**
     * Принимаем внешний заказ
     */
    private fun createOrder(externalOrder: ExtOrder): Order? {
        // Orders first seen as PAID, DONE or CANCELED are not created, and processOrder then
        // returns without saving anything.
        when (externalOrder.state) {
            // не обрабатываем оплаченные/завершенные/отмененные в прошлом (старые)
            ExtOrder.State.PAID,
            ExtOrder.State.DONE,
            ExtOrder.State.CANCELED -> return null

            // дальше идет обработка свежего нового заказа
            else -> Unit
        }

        val positions = mutableListOf<OrderPosition>()
        val actions = mutableListOf<Pair<Action.Type, JSONObject>>()

        // Добавляем позиции заказа
        externalOrder.positions.forEach { item: ExtOrder.PositionDraft ->
            // Получаем полную информацию о товаре на случай, если товар алкогольный или маркированный
            val product = item.productUuid
                ?.let { InventoryApi.getProductByUuid(applicationContext, it) }
                ?.let { it as? ProductItem.Product }

            // Decides per item: an unknown product (no uuid, or not a ProductItem.Product) becomes
            // a free-price position and logs two actions; alcohol, checked before marked goods,
            // and marked goods only log an action and are left out of the order; any other product
            // becomes a normal position.
            val result = when {
                // Не нашли товар в ассортименте, добавляем произвольную позицию
                product == null -> {

                    // Сообщаем, что товар не найден в ассортименте
                    actions.add(Action.Type.externalOrderItemNotFound to OrderPosition(item).toJson())

                    // Добавляем позицию по произвольной цене
                    val position = OrderPosition(item)
                    actions.add(Action.Type.addItemFreePrice to position.toJson())
                    position
                }

                // Алкоголь
                product.type.isAlcohol() -> {
                    actions.add(Action.Type.externalOrderAlcoholReceived to OrderPosition(item).toJson())
                    null
                }

                // Товары с кодами маркировки
                product.type.isMarked() -> {
                    actions.add(Action.Type.externalOrderMarkedGoodsReceived to OrderPosition(item).toJson())
                    null
                }

                // Обычный товар из каталога
                else -> {
                    actions.add(Action.Type.addPositionExternalOrder to OrderPosition(item).toJson())
                    OrderPosition(item)
                }
            }

            if (result != null) {
                positions.add(result)
            }
        }


        // Создаем заказ
        val order = Order(
            externalOrder,
            positions)

        // Takes the next daily queue number and increments the stored counter.
        order.queueNumber = settingsHelper.getAndIncrementDailyQueueNumber()
        // The order is saved first; the actions written below are built with this order.
        order.write(database)

        // сохраняем дополнительные действия добавленных позиций
        actions.forEach {
            // Each action carries a fixed source label and the JSON of its position.
            val action = Action(
                order, it.first,
                "Сайт/Бот/API",
                it.second
            )
            // Written asynchronously; the worker does not wait for these writes before continuing.
            action.writeAsync(applicationContext)
        }


        // Tells local listeners that this order uuid has changed.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
            OrderChangedEvent(order.uuid).toIntent()
        )

        notificationHelper.showExternalOrderNotification(
            "Новый заказ №${order.getID()}/${externalOrder.number} на сумму ${order.totalWithoutDocumentDiscount.formatCurrencySymbol()}",
            externalOrder.uuid,
            externalOrder.state.name
        )

        return order
    }


    /**
     * Trace: the first and second failures in a row return silently; the third emits the error and
     * a toast, then resets the count to 0, so the next message needs three more failures.
     */
    private fun notifyUserIfNeed(t: Throwable) {
        // Первые две ошибки подряд не показываем, а пробуем еще раз
        failureCount++
        if (failureCount <= 2) return

        EvoApp.error.tryEmit("Ошибка загрузки внешних заказов" to t.localizedMessage)

        LogHelper.postToastMessage(
            applicationContext,
            "Ошибка загрузки внешних заказов: ${t.localizedMessage}"
        )

        failureCount = 0
    }

    /**
     * Emitting null on EvoApp.error clears an error shown earlier.
     */
    private fun resetError() {
        failureCount = 0
        EvoApp.error.tryEmit(null)
    }

}
