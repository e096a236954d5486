/*
 * Registers one processor, for the sell-receipt print-extra event. It adds a tip QR code under
 * each print group's summary and a queue number image at the top of each group. Both rely on the
 * receipt's extra data. The queue number comes from it. The tip code also needs a configured
 * netMonetWPid and an employee code looked up by the receipt's user uuid. Printer widths in
 * symbols and pixels come from the device connection opened in onCreate, and the entries go back
 * as one result bundle.
 */
package ru.lorvabex.evotor.restaurant.services

import kotlin.collections.HashMap

import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.framework.core.IntegrationService
import ru.evotor.framework.core.action.event.receipt.changes.receipt.print_extra.SetPrintExtra
import ru.evotor.framework.core.action.event.receipt.print_extra.PrintExtraRequiredEvent
import ru.evotor.framework.core.action.event.receipt.print_extra.PrintExtraRequiredEventProcessor
import ru.evotor.framework.core.action.event.receipt.print_extra.PrintExtraRequiredEventResult
import ru.evotor.framework.core.action.processor.ActionProcessor
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.ReceiptApi
import ru.evotor.framework.receipt.print_extras.PrintExtraPlacePrintGroupSummary
import ru.evotor.framework.receipt.print_extras.PrintExtraPlacePrintGroupTop
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Employee
import ru.lorvabex.evotor.restaurant.extra.ReceiptExtra
import ru.lorvabex.evotor.restaurant.helpers.NetMonetQRCodeGenerator
import ru.lorvabex.evotor.restaurant.helpers.QueuePrintableHelper
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.helpers.TipQRParameters
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.PrinterHelper
import ru.lorvabex.evotorhelpers.getTotal

class QueueInfoReceiptService : IntegrationService() {
    private val settingsHelper by lazy { SettingsHelper(this) }
    private val databaseHelper by lazy { DatabaseHelper.getInstance(this) }
    /**
     * Both widths are queried lazily, on first use inside the processor, after onCreate has begun
     * the device connections.
     */
    private val printableWidth by lazy { DeviceServiceConnector.getPrinterService().getAllowableSymbolsLineLength(-1) }
    private val printableWidthInPx by lazy { DeviceServiceConnector.getPrinterService().getAllowablePixelLineLength(-1) }

    override fun onCreate() {
        super.onCreate()

        // Opens the printer service connections that the width lookups depend on.
        DeviceServiceConnector.startInitConnections(this)
    }

    override fun createProcessors(): MutableMap<String, ActionProcessor> {
        val result = HashMap<String, ActionProcessor>()
        // Adds tip QR codes and queue number images to a sell receipt before printing. Every
        // failure path ends in skip, including an exception, which is logged and then skipped.
        result["evo.v2.receipt.sell.printExtra.REQUIRED"] = object : PrintExtraRequiredEventProcessor() {
            override fun call(
                actionKey: String,
                event: PrintExtraRequiredEvent,
                callback: Callback
            ) {
                try {
                    // The receipt is read through ReceiptApi, not from the event. A missing sell
                    // receipt throws, which lands in the catch.
                    val receipt = ReceiptApi.getReceipt(applicationContext, Receipt.Type.SELL)
                        ?: throw RuntimeException("Не найден чек продажи!")

                    // Receipts without extra data get no print extras.
                    val extra = ReceiptExtra.from(receipt)
                    if (extra == null) {
                        callback.skip()
                        return
                    }

                    // Exits early when neither feature can apply, before any database lookup or
                    // image rendering.
                    if (extra.queueNumber == null && settingsHelper.netMonetWPid == null) {
                        callback.skip()
                        return
                    }

                    val setPrints = mutableListOf<SetPrintExtra>()

                    // Tip QR code is printed under the summary of every non-empty print group
                    val netMonetWPid = settingsHelper.netMonetWPid
                    if (netMonetWPid != null) {
                        // The code is looked up only when the receipt has a userUuid. If either
                        // the uuid or the code is missing, no tip code is printed, but the queue
                        // image still can be.
                        val employeeCode = extra.userUuid?.let { Employee.getNetMonetCode(databaseHelper.writableDatabase, it) }
                        if (employeeCode != null) {
                            // The QR parameters are the receipt total, the header number and the
                            // table number as text, or null when no table is set.
                            val params = TipQRParameters(receipt.getTotal(), receipt.header.number, extra.tableNumber?.toString())
                            // The QR is generated once at pixel width, then converted to printer
                            // data at symbol width for each group.
                            val tipQrCode = NetMonetQRCodeGenerator.generate(netMonetWPid, employeeCode, params, printableWidthInPx)

                            if (tipQrCode != null) {
                                // Groups without positions are dropped. For example, three print
                                // documents with one empty yield two tip entries. A null
                                // printGroup gives a null identifier.
                                setPrints.addAll(receipt.printDocuments.filter { it.positions.isNotEmpty() }.map {
                                    SetPrintExtra(
                                        PrintExtraPlacePrintGroupSummary(it.printGroup?.identifier),
                                        PrinterHelper.convertToEvotor(tipQrCode, printableWidth).toTypedArray()
                                    )
                                })
                            }
                        }
                    }

                    // Queue number image is printed at the top of every non-empty print group
                    if (extra.queueNumber != null) {
                        // Same filter as for tips. With both features on and two non-empty groups,
                        // setPrints holds four entries, the tip entries first.
                        setPrints.addAll(receipt.printDocuments.filter { it.positions.isNotEmpty() }.map {
                            SetPrintExtra(
                                PrintExtraPlacePrintGroupTop(it.printGroup?.identifier),
                                QueuePrintableHelper.renderQueueImage(extra.queueNumber)
                            )
                        })
                    }

                    // Still empty when the QR code or employee code is missing and there is no
                    // queue number, or when every group is empty.
                    if (setPrints.isEmpty()) {
                        callback.skip()
                        return
                    }

                    // All collected entries go back in one bundle through the callback.
                    val result = PrintExtraRequiredEventResult(setPrints)
                    callback.onResult(result.toBundle())
                } catch (t: Exception) {
                    LogHelper.showException(applicationContext, t)
                    callback.skip()
                }
            }
        }

        // Only the sell print-extra key is registered, so no other action reaches this service.
        return result
    }
}
