/*
 * Turns a list of order-position decreases into a payback (refund) receipt on the Evotor terminal,
 * with every position settled as a loan (Lend). invoke validates the changes, flips their
 * quantities to positive and converts them to receipt positions. It then attaches order data as
 * receipt extras and sends an OpenPaybackReceiptCommand. The command's asynchronous callback
 * reports a Result through onDone and, on an OK result, opens the payback payment screen with
 * REQUEST_CODE so the calling activity can match the reply. Exceptions inside the callback are
 * also recorded as an order Action.
 */
package ru.lorvabex.evotor.restaurant.usecase

import android.app.Activity
import android.content.Context
import java.math.BigDecimal
import org.json.JSONObject
import ru.evotor.framework.core.IntegrationManagerFuture
import ru.evotor.framework.core.action.command.open_receipt_command.OpenPaybackReceiptCommand
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionAdd
import ru.evotor.framework.navigation.NavigationApi
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.event.ReceiptCreatedEvent
import ru.evotor.framework.receipt.position.SettlementMethod
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.extra.ReceiptExtra
import ru.lorvabex.evotorhelpers.toException
import ru.lorvabex.evotorhelpers.getFullName

class PaybackCreditReceiptUsecase {

    /**
     * Outcome passed to onDone: the new receipt's UUID, the error that stopped it, or NoChanges
     * when there was nothing to refund.
     */
    sealed interface Result {
        class Success(val receiptUuid: String) : Result

        data class Failure(val throwable: Throwable) : Result

        object NoChanges : Result
    }

    operator fun invoke(
        activity: Activity,
        order: Order,
        changes: List<OrderPosition>,
        onDone: (Result) -> Unit,
    ) {
        // Every change must be a decrease, so quantities -1 and -2 pass while -1 and 0 fail. An
        // empty list passes this check and ends as NoChanges below.
        val isRefundOnly = changes.all { it.quantity < BigDecimal.ZERO }
        if (!isRefundOnly) {
            onDone(Result.Failure(IllegalArgumentException("Разрешено только уменьшение / удаление позиций")))
            return
        }

        val lend = SettlementMethod.Lend()
        val positions = mutableListOf<Position>()

        for (change in changes) {
            // Mutates the caller's OrderPosition objects, turning -2 into 2, because the payback
            // receipt takes positive quantities.
            change.quantity = change.quantity.negate()
            positions += change.toPosition(activity.applicationContext, lend)
        }

        if (positions.isEmpty()) {
            onDone(Result.NoChanges)
            return
        }

        val extra = ReceiptExtra(
            order.id,
            order.uuid,
            order.queueNumber,
            userUuid = order.userUuid,
            tableNumber = order.table?.number
        )
        val changeList = positions.map { PositionAdd(it) }
        OpenPaybackReceiptCommand(
            changeList,
            extra.toSetExtra(),
            null
        )
            .process(activity) { result ->
                try {
                    val data = result.result

                    // An error reported by the terminal ends the flow as Failure without opening
                    // the payment screen.
                    if (data.error != null) {
                        val error = data.error.toException()
                        onDone(Result.Failure(error))
                        return@process
                    }

                    // If the result holds no receipt-created event, !! throws and the catch below
                    // turns that into Failure.
                    val receiptCreatedEvent = ReceiptCreatedEvent.from(data.data)!!
                    val receiptUuid = receiptCreatedEvent.receiptUuid
                    // onDone gets Success before the payment screen is launched, so the caller
                    // learns the receipt UUID even when the result type is not OK.
                    onDone(Result.Success(receiptUuid))

                    if (data.type == IntegrationManagerFuture.Result.Type.OK) {
                        activity.startActivityForResult(
                            NavigationApi.createIntentForPaybackReceiptPayment(
                                context = activity.applicationContext
                            ),
                            REQUEST_CODE
                        )
                    }
                } catch (ex: Exception) {
                    // The failure is logged with the current user's name before it is reported.
                    logError(activity, order, getUser(activity.applicationContext), ex)
                    onDone(Result.Failure(ex))
                }
            }
    }

    private fun logError(
        context: Context,
        order: Order,
        userName: String,
        throwable: Exception
    ) {
        Action(
            order,
            Action.Type.creditReceiptPrintRefundError,
            userName,
            payload = JSONObject().apply {
                put("error", throwable.localizedMessage ?: "Ошибка печати чека возврата кредита")
            }
        )
            .writeAsync(context)
    }

    /**
     * Prefers the signed-in user, falls back to the first known user, and yields an empty string
     * when neither exists.
     */
    private fun getUser(context: Context): String {
        val user = UserApi.getAuthenticatedUser(context) ?: UserApi.getAllUsers(context)?.firstOrNull()
        return user?.getFullName() ?: ""
    }
    
    companion object {
        /**
         * Request code passed to startActivityForResult when opening the payback payment screen.
         */
        const val REQUEST_CODE = 200
    }
}
