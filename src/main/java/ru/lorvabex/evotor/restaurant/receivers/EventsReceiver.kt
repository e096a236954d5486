package ru.lorvabex.evotor.restaurant.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import ru.evotor.framework.receipt.ReceiptApi
import ru.evotor.framework.receipt.event.ReceiptClosedEvent
import ru.lorvabex.evotor.restaurant.extra.ReceiptExtra
import ru.lorvabex.evotor.restaurant.workers.OrderStateUpdateWorker
import ru.lorvabex.evotor.restaurant.workers.ReceiptProcessorWorker
import ru.lorvabex.evotorhelpers.LogHelper

/**
 * Evotor receipt events (terminal build only; EvoApp disables it elsewhere). A closed sell receipt
 * opened for an order (Sell API) marks the order fiscalized through ReceiptProcessorWorker; once
 * that is done, OrderStateUpdateWorker reports an external order's state to the cloud.
 */
class EventsReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_SELL_RECEIPT_CLOSED = "evotor.intent.action.receipt.sell.RECEIPT_CLOSED"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The receiver acts only on closed sell receipts.
        if (intent.action != ACTION_SELL_RECEIPT_CLOSED) return
        val receiptUuid = ReceiptClosedEvent.from(intent.extras)?.receiptUuid ?: return
        val appContext = context.applicationContext

        // A receipt without the app's extra, meaning one not opened for an order, stops here. A
        // failed read is logged and stops the same way.
        val orderUuid = try {
            ReceiptApi.getReceipt(appContext, receiptUuid)?.let { ReceiptExtra.from(it) }?.orderUuid
        } catch (e: Exception) {
            LogHelper.postDebugMessage(appContext, "receipt extra: ${e.message}")
            null
        } ?: return

        val work = ReceiptProcessorWorker.start(appContext, receiptUuid)
        // A receiver has no lifecycle to observe with, so the observer removes itself once the
        // work finishes. The order state is reported only after SUCCEEDED, while FAILED or
        // CANCELLED reports nothing.
        work.observeForever(object : Observer<WorkInfo> {
            override fun onChanged(info: WorkInfo?) {
                if (info == null || !info.state.isFinished) return
                work.removeObserver(this)
                if (info.state == WorkInfo.State.SUCCEEDED) OrderStateUpdateWorker.start(appContext, orderUuid)
            }
        })
    }
}
