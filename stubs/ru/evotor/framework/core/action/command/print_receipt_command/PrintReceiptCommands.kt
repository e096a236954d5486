// Stand-in for the Evotor SDK, written for this build: the commands that print (close) a sell or payback receipt (see ReceiptCommands.print).
package ru.evotor.framework.core.action.command.print_receipt_command

import android.content.Context
import ru.evotor.framework.core.IntegrationManagerCallback
import ru.evotor.framework.core.action.command.ReceiptCommands
import ru.evotor.framework.core.action.event.receipt.changes.receipt.SetExtra
import ru.evotor.framework.receipt.Receipt
import java.math.BigDecimal

/**
 * process closes the receipt in TerminalStore's memory through ReceiptCommands.print instead of
 * sending it to the terminal as the SDK does.
 */
class PrintSellReceiptCommand(
    val printReceipts: List<Receipt.PrintReceipt>,
    val extra: SetExtra?,
    val clientPhone: String?,
    val clientEmail: String?,
    val receiptDiscount: BigDecimal?
) {
    fun process(context: Context, callback: IntegrationManagerCallback) = ReceiptCommands.print(
        context, Receipt.Type.SELL, printReceipts, extra, clientPhone, clientEmail, receiptDiscount, null, callback)
}

class PrintPaybackReceiptCommand(
    val printReceipts: List<Receipt.PrintReceipt>,
    val extra: SetExtra?,
    val clientPhone: String?,
    val clientEmail: String?,
    val receiptDiscount: BigDecimal?,
    val sellReceiptUuid: String?
) {
    fun process(context: Context, callback: IntegrationManagerCallback) = ReceiptCommands.print(
        context, Receipt.Type.PAYBACK, printReceipts, extra, clientPhone, clientEmail, receiptDiscount, sellReceiptUuid, callback)
}
