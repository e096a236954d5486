// Stand-in for the Evotor SDK, written for this build: the commands that open a receipt of each type on the terminal (see ReceiptCommands.open).
package ru.evotor.framework.core.action.command.open_receipt_command

import android.content.Context
import ru.evotor.framework.core.IntegrationManagerCallback
import ru.evotor.framework.core.action.command.ReceiptCommands
import ru.evotor.framework.core.action.event.receipt.changes.position.IPositionChange
import ru.evotor.framework.core.action.event.receipt.changes.receipt.SetExtra
import ru.evotor.framework.receipt.Purchaser
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.correction.CorrectionType
import java.util.Date

abstract class OpenReceiptCommand internal constructor(
    private val type: Receipt.Type,
    val changes: List<IPositionChange>?,
    val extra: SetExtra?,
    private val date: Date? = null
) {
    /**
     * Stores the receipt in this process through ReceiptCommands.open rather than sending the
     * command to the terminal as the SDK does; purchaser and correctionType are kept but never
     * passed on, and a null date becomes the current time.
     */
    fun process(context: Context, callback: IntegrationManagerCallback) =
        ReceiptCommands.open(type, changes, extra, date ?: Date(), callback)
}

class OpenSellReceiptCommand(changes: List<IPositionChange>?, extra: SetExtra?, val purchaser: Purchaser?) :
    OpenReceiptCommand(Receipt.Type.SELL, changes, extra)

class OpenPaybackReceiptCommand(changes: List<IPositionChange>?, extra: SetExtra?, val purchaser: Purchaser?) :
    OpenReceiptCommand(Receipt.Type.PAYBACK, changes, extra)

class OpenBuyReceiptCommand(changes: List<IPositionChange>?, extra: SetExtra?, val purchaser: Purchaser?) :
    OpenReceiptCommand(Receipt.Type.BUY, changes, extra)

class OpenBuybackReceiptCommand(changes: List<IPositionChange>?, extra: SetExtra?, val purchaser: Purchaser?) :
    OpenReceiptCommand(Receipt.Type.BUYBACK, changes, extra)

class OpenCorrectionIncomeReceiptCommand(changes: List<IPositionChange>?, extra: SetExtra?, date: Date, val correctionType: CorrectionType) :
    OpenReceiptCommand(Receipt.Type.CORRECTION_INCOME, changes, extra, date)

class OpenCorrectionOutcomeReceiptCommand(changes: List<IPositionChange>?, extra: SetExtra?, date: Date, val correctionType: CorrectionType) :
    OpenReceiptCommand(Receipt.Type.CORRECTION_OUTCOME, changes, extra, date)

class OpenCorrectionReturnIncomeReceiptCommand(changes: List<IPositionChange>?, extra: SetExtra?, date: Date, val correctionType: CorrectionType) :
    OpenReceiptCommand(Receipt.Type.CORRECTION_RETURN_INCOME, changes, extra, date)

class OpenCorrectionReturnOutcomeReceiptCommand(changes: List<IPositionChange>?, extra: SetExtra?, date: Date, val correctionType: CorrectionType) :
    OpenReceiptCommand(Receipt.Type.CORRECTION_RETURN_OUTCOME, changes, extra, date)
