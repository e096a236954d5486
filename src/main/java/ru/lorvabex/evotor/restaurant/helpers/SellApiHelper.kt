package ru.lorvabex.evotor.restaurant.helpers

import android.app.Activity
import android.content.Context
import ru.evotor.framework.core.IntegrationManagerFuture
import ru.evotor.framework.core.action.command.open_receipt_command.OpenSellReceiptCommand
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionAdd
import ru.evotor.framework.core.action.event.receipt.changes.receipt.SetExtra
import ru.evotor.framework.navigation.NavigationApi
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.event.ReceiptCreatedEvent
import ru.lorvabex.evotorhelpers.toException

/**
 * Sale through the Evotor UI: opens a sell receipt with the order's positions and extra, then
 * moves to the Evotor payment screen. The receipt closes there; ReceiptProcessorWorker (started by
 * EventsReceiver) marks the order done.
 */
class SellApiHelper(private val context: Context) {

    /**
     * onDone gets the uuid of the opened receipt, or the error from the command or from reading
     * its result.
     */
    fun openReceiptAndMoveToPayment(
        activity: Activity,
        positions: List<PositionAdd>,
        extra: SetExtra,
        paymentType: PaymentType,
        onDone: (Result<String>) -> Unit
    ) {
        OpenSellReceiptCommand(positions, extra, null).process(activity) { future ->
            try {
                val result = future.result
                result.error?.let {
                    onDone(Result.failure(it.toException()))
                    return@process
                }
                // A result without ReceiptCreatedEvent data throws here, and the catch passes it
                // to onDone as a failure.
                val receiptUuid = requireNotNull(ReceiptCreatedEvent.from(result.data)).receiptUuid
                // The payment screen opens only for OK, while other result types still report the
                // receipt uuid. The activity's onActivityResult sees REQUEST_CODE.
                if (result.type == IntegrationManagerFuture.Result.Type.OK) {
                    // The cashier takes the payment of the order's one type on the Evotor screen.
                    activity.startActivityForResult(
                        NavigationApi.createIntentForSellReceiptPayment(context = context),
                        REQUEST_CODE
                    )
                }
                onDone(Result.success(receiptUuid))
            } catch (e: Exception) {
                onDone(Result.failure(e))
            }
        }
    }

    companion object {
        const val REQUEST_CODE = 300
    }
}
