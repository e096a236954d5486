/*
 * Resets the terminal's current receipt of a given kind by sending the matching Evotor
 * open-receipt command with an empty position list. It then runs an optional callback. Each
 * supported receipt type maps to its own command class. The four correction types also take the
 * current date and CorrectionType.BY_SELF. Any type not listed in the when sends no command, so
 * onCleared is never called for it.
 */
package ru.lorvabex.evotorhelpers.commands

import android.app.Activity

import java.util.Date

import ru.evotor.framework.core.IntegrationManagerCallback
import ru.evotor.framework.core.action.command.open_receipt_command.OpenBuyReceiptCommand
import ru.evotor.framework.core.action.command.open_receipt_command.OpenBuybackReceiptCommand
import ru.evotor.framework.core.action.command.open_receipt_command.OpenCorrectionIncomeReceiptCommand
import ru.evotor.framework.core.action.command.open_receipt_command.OpenCorrectionOutcomeReceiptCommand
import ru.evotor.framework.core.action.command.open_receipt_command.OpenCorrectionReturnIncomeReceiptCommand
import ru.evotor.framework.core.action.command.open_receipt_command.OpenCorrectionReturnOutcomeReceiptCommand
import ru.evotor.framework.core.action.command.open_receipt_command.OpenPaybackReceiptCommand
import ru.evotor.framework.core.action.command.open_receipt_command.OpenSellReceiptCommand
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.correction.CorrectionType

/**
 * Обработчик команд на открытие чеков.
 */
object OpenReceiptCommandHelper {

    /**
     * Очищает текущий документ определённого типа.
     */
    fun clear(activity: Activity, receiptType: Receipt.Type, onCleared: (() -> Unit)? = null) {
        // The result passed to the callback is not inspected. onCleared runs whenever the
        // framework invokes the callback, and nothing happens when it is null.
        val callback = IntegrationManagerCallback { if (onCleared == null) Unit else onCleared(); Unit }
        when (receiptType) {
            // Non-correction commands get null for both remaining arguments, so only the empty
            // position list is sent.
            Receipt.Type.SELL ->
                OpenSellReceiptCommand(emptyList(), null, null).process(activity, callback)

            Receipt.Type.PAYBACK ->
                OpenPaybackReceiptCommand(emptyList(), null, null).process(activity, callback)

            Receipt.Type.BUY ->
                OpenBuyReceiptCommand(emptyList(), null, null).process(activity, callback)

            Receipt.Type.BUYBACK ->
                OpenBuybackReceiptCommand(emptyList(), null, null).process(activity, callback)

            Receipt.Type.CORRECTION_INCOME ->
                OpenCorrectionIncomeReceiptCommand(emptyList(), null, Date(), CorrectionType.BY_SELF).process(activity, callback)

            Receipt.Type.CORRECTION_OUTCOME ->
                OpenCorrectionOutcomeReceiptCommand(emptyList(), null, Date(), CorrectionType.BY_SELF).process(activity, callback)

            Receipt.Type.CORRECTION_RETURN_INCOME ->
                OpenCorrectionReturnIncomeReceiptCommand(emptyList(), null, Date(), CorrectionType.BY_SELF).process(activity, callback)

            Receipt.Type.CORRECTION_RETURN_OUTCOME ->
                OpenCorrectionReturnOutcomeReceiptCommand(emptyList(), null, Date(), CorrectionType.BY_SELF).process(activity, callback)

            else -> {
            }
        }
    }

}
