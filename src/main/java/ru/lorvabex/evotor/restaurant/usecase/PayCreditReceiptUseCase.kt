/*
 * Opens a sell receipt whose positions are settled on credit, reports the new receipt's UUID to
 * the caller, then opens the platform payment screen for it. invoke builds the positions and
 * receipt extra with prepare and sends an OpenSellReceiptCommand. It handles the command's
 * asynchronous result in a lambda. An error carried in that result goes straight to onDone as a
 * failure. An exception thrown while handling the result is first recorded as an Action with the
 * current user's name. The payment screen's outcome comes back to the activity under REQUEST_CODE.
 */
package ru.lorvabex.evotor.restaurant.usecase

import android.app.Activity
import android.content.Context
import java.math.BigDecimal
import kotlin.Result
import org.json.JSONObject
import ru.evotor.framework.core.IntegrationManagerFuture
import ru.evotor.framework.core.action.command.open_receipt_command.OpenSellReceiptCommand
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionAdd
import ru.evotor.framework.navigation.NavigationApi
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.event.ReceiptCreatedEvent
import ru.evotor.framework.receipt.position.SettlementMethod
import ru.evotor.framework.users.User
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.extra.ReceiptExtra
import ru.lorvabex.evotorhelpers.getFullName
import ru.lorvabex.evotorhelpers.toException

class PayCreditReceiptUseCase {

    operator fun invoke(activity: Activity, order: Order, onDone: (Result<String>) -> Unit) {
        val (positions, extra) = prepare(order, activity)
        val command = OpenSellReceiptCommand(
            positions.map { PositionAdd(it) },
            extra.toSetExtra(),
            null
        )

        // The lambda runs once the command has completed, not during invoke.
        command.process(activity) {
            try {
                val result = it.result
                val error = result.error

                if (error != null) {
                    onDone(Result.failure(error.toException()))
                    // This returns from the lambda only, so reported errors skip both navigation
                    // and the Action log.
                    return@process
                }

                val event = ReceiptCreatedEvent.from(result.data)
                // The !! throws if the data does not parse into the event; the catch below logs
                // that and reports it as a failure.
                val receiptUuid = event!!.receiptUuid

                onDone(Result.success(receiptUuid))

                // Success has already been reported at this point, and the payment screen opens
                // only when the result type is OK.
                if (result.type == IntegrationManagerFuture.Result.Type.OK) {
                    val cmd = NavigationApi.createIntentForSellReceiptPayment(
                        context = activity.applicationContext
                    )
                    activity.startActivityForResult(cmd, REQUEST_CODE)
                }
            } catch (e: Exception) {
                logError(activity, order, getUser(activity.applicationContext), e)
                onDone(Result.failure(e))
            }
        }
    }

    private fun logError(context: Context, order: Order, userName: String, e: Exception) {
        val errorType = Action.Type.creditReceiptPrintError
        val errorData = JSONObject()
        // A fixed Russian text is stored when the exception has no localized message.
        errorData.put("error", e.localizedMessage ?: "Ошибка печати чека кредита")
        Action(order, errorType, userName, errorData).writeAsync(context)
    }

    private fun getUser(context: Context): String {
        val user: User? =
            UserApi.getAuthenticatedUser(context) ?: UserApi.getAllUsers(context)?.firstOrNull()
        return user?.getFullName() ?: ""
    }

    private fun prepare(order: Order, context: Context): Pair<List<Position>, ReceiptExtra> {
        val extra = ReceiptExtra(
            order.id,
            order.uuid,
            order.queueNumber,
            userUuid = order.userUuid,
            tableNumber = order.table?.number
        )
        // A single Lend instance is shared by every position on the receipt.
        val lendPaymentMethod = SettlementMethod.Lend()
        // compareTo returns 1 only for quantities above zero, so 0, 0.000 and negatives are
        // dropped; compareTo ignores scale, so 0.000 matches zero.
        val positions = order.positions
            .filter { orderPosition -> orderPosition.quantity.compareTo(BigDecimal.ZERO) == 1 }
            .map { orderPosition -> orderPosition.toPosition(context, lendPaymentMethod) }
        return positions to extra
    }

    companion object {
        const val REQUEST_CODE = 100
    }
}
