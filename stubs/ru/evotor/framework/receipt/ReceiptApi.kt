// Stand-in for the Evotor SDK, written for this build: reads the terminal's receipts kept in TerminalStore.
package ru.evotor.framework.receipt

import android.content.Context
import ru.evotor.framework.TerminalStore

/**
 * Context goes unused here; the SDK reads through its content resolver.
 */
object ReceiptApi {
    /** The receipt of this type now open on the terminal. */
    @JvmStatic
    fun getReceipt(context: Context, type: Receipt.Type): Receipt? =
        TerminalStore.openReceipts[type]?.let { TerminalStore.receipts[it] }

    @JvmStatic
    fun getReceipt(context: Context, uuid: String): Receipt? = TerminalStore.receipts[uuid]

    @JvmStatic
    fun getFiscalReceipts(context: Context, receiptUuid: String): List<FiscalReceipt>? = TerminalStore.fiscalReceipts[receiptUuid]

    /** Positions of the stored receipts sold with this barcode. */
    @JvmStatic
    fun getPositionsByBarcode(context: Context, barcode: String): List<Position> =
        TerminalStore.receipts.values.flatMap { it.positions }.filter { it.barcode == barcode }
}
