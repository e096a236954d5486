// Stand-in for the Evotor SDK, written for this build: what the terminal does for the receipt
// commands, on TerminalStore: open a receipt, close (print) it with its payments and broadcast the
// event, close the session.
package ru.evotor.framework.core.action.command

import android.content.Context
import android.content.Intent
import android.os.Bundle
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.core.Error
import ru.evotor.framework.core.IntegrationManagerCallback
import ru.evotor.framework.core.IntegrationManagerFuture
import ru.evotor.framework.core.action.event.receipt.changes.position.IPositionChange
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionAdd
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionEdit
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionRemove
import ru.evotor.framework.core.action.event.receipt.changes.receipt.SetExtra
import ru.evotor.framework.receipt.FiscalReceipt
import ru.evotor.framework.receipt.Payment
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.PrintGroup
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.event.ReceiptClosedEvent
import ru.evotor.framework.receipt.event.ReceiptCreatedEvent
import java.math.BigDecimal
import java.util.Date
import java.util.UUID

/**
 * Unlike the terminal, these commands run in the calling process on TerminalStore's memory:
 * nothing is printed or fiscalised, and each callback is answered before the method returns.
 */
object ReceiptCommands {

    const val ERROR_SESSION_EXPIRED = -2
    const val ACTION_SESSION_CLOSED = "evotor.intent.action.reports.SESSION_CLOSED"

    fun closedAction(type: Receipt.Type) = "evotor.intent.action.receipt." + when (type) {
        Receipt.Type.SELL -> "sell"; Receipt.Type.PAYBACK -> "payback"; Receipt.Type.BUY -> "buy"
        Receipt.Type.BUYBACK -> "buyback"; else -> "correction"
    } + ".RECEIPT_CLOSED"

    private fun answer(callback: IntegrationManagerCallback?, error: Error?, data: Bundle?) {
        val result = IntegrationManagerFuture.Result(
            if (error == null) IntegrationManagerFuture.Result.Type.OK else IntegrationManagerFuture.Result.Type.ERROR, error, data)
        callback?.run(IntegrationManagerFuture { result })
    }

    /** Opens a receipt of this type with the changes applied, replacing the one open before. */
    fun open(type: Receipt.Type, changes: List<IPositionChange>?, extra: SetExtra?, date: Date, callback: IntegrationManagerCallback?) {
        val positions = LinkedHashMap<String, Position>()
        changes.orEmpty().forEach {
            when (it) {
                is PositionAdd -> positions[it.position.uuid] = it.position
                is PositionEdit -> positions[it.position.uuid] = it.position
                is PositionRemove -> positions.remove(it.positionUuid)
            }
        }
        val uuid = UUID.randomUUID().toString()
        val header = Receipt.Header(uuid, null, null, type, date, null, null, extra?.extra?.toString(), TerminalStore.lastSessionNumber)
        synchronized(TerminalStore) {
            TerminalStore.openReceipts.remove(type)?.let { old -> TerminalStore.receipts.remove(old) }
            TerminalStore.putReceipt(Receipt(header, listOf(Receipt.PrintReceipt(null, positions.values.toList(), emptyMap(), emptyMap(), emptyMap()))))
            TerminalStore.openReceipts[type] = uuid
        }
        answer(callback, null, ReceiptCreatedEvent(uuid).toBundle())
    }

    /**
     * Closes a receipt of this type with the documents printed: numbers it in the open session
     * (opening one if needed), keeps the fiscal data of each cash receipt and broadcasts the
     * receipt-closed event. A session that has run out must first be closed (error -2).
     */
    fun print(context: Context, type: Receipt.Type, documents: List<Receipt.PrintReceipt>, extra: SetExtra?, phone: String?,
              email: String?, discount: BigDecimal?, baseReceiptUuid: String?, callback: IntegrationManagerCallback?) {
        if (TerminalStore.sessionExpired) {
            answer(callback, Error(ERROR_SESSION_EXPIRED, "Смена превысила 24 часа, закройте смену."), null)
            return
        }
        if (documents.all { it.positions.isEmpty() }) {
            answer(callback, Error(-1, "В чеке нет позиций."), null)
            return
        }
        val uuid = synchronized(TerminalStore) {
            if (TerminalStore.sessionOpened != true) {
                TerminalStore.sessionOpened = true
                TerminalStore.lastSessionNumber = (TerminalStore.lastSessionNumber ?: 0) + 1
            }
            val open = TerminalStore.openReceipts.remove(type)?.let { TerminalStore.receipts[it] }
            val uuid = open?.header?.uuid ?: UUID.randomUUID().toString()
            val number = (TerminalStore.receipts.values.count { it.header.number != null } + 1).toString()
            val docs = if (discount != null && discount.signum() != 0 && documents.all { it.discounts.isNullOrEmpty() })
                documents.mapIndexed { i, d -> if (i == 0) Receipt.PrintReceipt(d.printGroup, d.positions, d.payments, d.changes, mapOf("" to discount)) else d }
            else documents
            val date = Date()
            TerminalStore.putReceipt(Receipt(Receipt.Header(uuid, baseReceiptUuid, number, type, date, email, phone,
                extra?.extra?.toString() ?: open?.header?.extra, TerminalStore.lastSessionNumber), docs))
            // Each fiscal record is built from the receipt number, the session number and a hash
            // of the uuid and index, where a real terminal gets them from its fiscal storage when
            // it prints.
            TerminalStore.fiscalReceipts[uuid] = docs.filter { it.positions.isNotEmpty() && (it.printGroup?.type ?: PrintGroup.Type.CASH_RECEIPT) == PrintGroup.Type.CASH_RECEIPT }
                .mapIndexed { i, _ ->
                    FiscalReceipt(number.toLong() + i, TerminalStore.lastSessionNumber!!, TerminalStore.fiscalStorageNumber,
                        (uuid + i).hashCode().toLong() and 0xFFFFFFFFL, TerminalStore.kktRegistrationNumber, date)
                }
            uuid
        }
        context.sendBroadcast(Intent(closedAction(type)).putExtras(ReceiptClosedEvent(uuid).toBundle()))
        answer(callback, null, ReceiptCreatedEvent(uuid).toBundle())
    }

    /** The cashier's payment of the open receipt on the terminal's payment screen. */
    fun payOpenReceipt(context: Context, type: Receipt.Type, payments: Map<Payment, BigDecimal>, callback: IntegrationManagerCallback? = null) {
        val open = TerminalStore.openReceipts[type]?.let { TerminalStore.receipts[it] }
            ?: return answer(callback, Error(-1, "Нет открытого чека."), null)
        val doc = open.printDocuments.first()
        print(context, type, listOf(Receipt.PrintReceipt(PrintGroup(UUID.randomUUID().toString(), PrintGroup.Type.CASH_RECEIPT,
            null, null, null, null, true, null, null), open.positions, payments, emptyMap(), doc.discounts)),
            null, null, null, null, null, callback)
    }

    /** Closes the session (Z report) and broadcasts it. */
    fun closeSession(context: Context, callback: IntegrationManagerCallback?) {
        if (TerminalStore.sessionOpened != true && !TerminalStore.sessionExpired) {
            answer(callback, Error(-1, "Смена не открыта."), null)
            return
        }
        TerminalStore.sessionOpened = false
        TerminalStore.sessionExpired = false
        context.sendBroadcast(Intent(ACTION_SESSION_CLOSED))
        answer(callback, null, Bundle())
    }
}
