/*
 * Turns an order with exactly one recorded payment into a receipt opened through SellApiHelper
 * with the matching platform payment type. The helper's result is forwarded unchanged. prepare
 * checks the payment details and builds positions and receipt extra, throwing
 * IllegalArgumentException when there are no payments or more than one. invoke catches that and
 * any other synchronous exception, records it as a fiscalization-error Action and reports failure.
 * Failures the helper delivers later are recorded the same way before onDone is called.
 */
package ru.lorvabex.evotor.restaurant.usecase

import android.app.Activity
import android.content.Context
import java.math.BigDecimal
import kotlin.Result
import kotlin.Triple
import org.json.JSONObject
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionAdd
import ru.evotor.framework.payment.PaymentType
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.extra.ReceiptExtra
import ru.lorvabex.evotor.restaurant.helpers.SellApiHelper
import ru.lorvabex.evotor.restaurant.qrpayment.SupportedPayment

class PayWithSellApiUsecase(private val sellApiHelper: SellApiHelper) {

    /**
     * The try covers only preparation and the helper call itself; results that arrive through the
     * helper's callback are handled inside that lambda.
     */
    operator fun invoke(activity: Activity, order: Order, userName: String, onDone: (Result<String>) -> Unit) = try {
        val (type, positions, extra) = prepare(order, activity)

        sellApiHelper.openReceiptAndMoveToPayment(activity, positions, extra.toSetExtra(), type) { result ->
            result.exceptionOrNull()?.let { logError(order, userName, it.localizedMessage ?: it.toString(), activity) }
            onDone(result)
        }
    } catch (e: Exception) {
        // localizedMessage can be null for some exceptions, so the exception text is used instead.
        logError(order, userName, e.localizedMessage ?: e.toString(), activity)
        onDone(Result.failure(e))
    }

    private fun logError(order: Order, userName: String, errorMessage: String, activity: Activity) {
        val errorType = Action.Type.fiscalizationError
        val errorData = JSONObject()
        errorData.put("error", errorMessage)
        Action(order, errorType, userName, errorData).writeAsync(activity)
    }

    private fun prepare(order: Order, context: Context): Triple<PaymentType, List<PositionAdd>, ReceiptExtra> {

        // A null paymentDetails or payments map gives null here, which the next check rejects just
        // like an empty map.
        val paymentDetailsList = order.paymentDetails?.payments?.entries

        if (paymentDetailsList.isNullOrEmpty())
            throw IllegalArgumentException("No payment details")

        // For example, an order holding both a cash entry and a QR entry is rejected instead of
        // being split.
        if (paymentDetailsList.size != 1)
            throw IllegalArgumentException("Multiple payments not supported")

        val (paymentType, amount) = paymentDetailsList.first()
        // Used as an expression without else, this when must cover every SupportedPayment value:
        // cash maps to CASH, QR payment to ELECTRON.
        val paymentTypeEvotor = when (paymentType) {
            SupportedPayment.CASH -> PaymentType.CASH
            SupportedPayment.QRPAY -> PaymentType.ELECTRON
        }

        // This uses the same above-zero quantity filter as the credit flow, but it passes no
        // settlement method to toPosition.
        val positions = order.positions
            .filter { orderPosition -> orderPosition.quantity.compareTo(BigDecimal.ZERO) == 1 }
            .map { orderPosition -> orderPosition.toPosition(context) }
            .map { PositionAdd(it) }

        val extra = ReceiptExtra(
            order.id,
            order.uuid,
            order.queueNumber,
            true,
            order.userUuid,
            order.table?.number
        )

        return Triple(paymentTypeEvotor, positions, extra)
    }
}
