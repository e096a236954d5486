/*
 * Handles the outcome of sending an order's payment for an OrderEditActivity. On success in the
 * Play version, it may mark the order for fiscalization and save it, then closes the screen.
 * failed only reports the error. done hides the progress dialog and broadcasts an
 * OrderChangedEvent for the order.
 */
package ru.lorvabex.evotor.restaurant

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotor.restaurant.qrpayment.SupportedPayment
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.helpers.toDebugString
import ru.lorvabex.helpers.toLocalizedString

internal class SendOrderPaymentCallback(
    private val isRepeat: Boolean,
    private val order: Order,
    private val activity: OrderEditActivity
) : AbstractProvider.Callback<Order> {

    /**
     * Outside the Play version this does nothing, and the screen stays open.
     */
    override fun success(result: Order) {
        // при повторной отправке или оплате по QR переводим заказ на фискализацию
        if (SettingsHelper.isPlayVersion()) {
            // The == true check treats missing payment details or payments as no QR payment.
            if (isRepeat || order.paymentDetails?.payments?.containsKey(SupportedPayment.QRPAY) == true) {
                // Если нужно запустить фсикалиазцию, то зпауксаем
                order.run {
                    nextAction = Order.NextAction.fiscalization
                    // Writes the changed order, including nextAction, to the local database.
                    write(DatabaseHelper.getInstance(activity.applicationContext).writableDatabase)
                }
            }
            activity.finish()
        }
    }

    /**
     * Shows two toasts. The second falls back to a debug string when the error has no localized
     * text.
     */
    override fun failed(error: Throwable) {
        LogHelper.postToastMessage(
            activity,
            "Не удалось отправить чек для фискализации, попробуйте еще раз, отправив через журнал фискализации"
        )
        LogHelper.postToastMessage(
            activity,
            "Не удалось сохранить заказ: ${error.toLocalizedString() ?: error.toDebugString()}"
        )
        LogHelper.showDebugException(activity, error)
    }

    override fun done() {
        activity.dismissProgressDialog()
        // The broadcast carries the order uuid so listeners can tell which order changed.
        LocalBroadcastManager.getInstance(activity.applicationContext)
            .sendBroadcast(OrderChangedEvent(order.uuid).toIntent())
    }
}
