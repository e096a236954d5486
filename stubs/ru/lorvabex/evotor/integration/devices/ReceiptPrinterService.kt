// Stand-in for the maker's printer integration library (ru.lorvabex.evotor.integration), written for this build: the connection to the external printer driver.
package ru.lorvabex.evotor.integration.devices

import android.content.Context
import ru.evotor.devices.commons.exception.DriverException
import ru.evotor.devices.commons.exception.ServiceNotConnectedException
import ru.evotor.devices.commons.printer.PrinterDocument

class ReceiptPrinterService {
    private var context: Context? = null
    private var printers: List<ReceiptPrinter>? = null

    /** Connects to the driver (again when force, or when not connected yet). */
    fun startInitConnection(context: Context, force: Boolean) {
        if (printers != null && !force) return
        this.context = context.applicationContext ?: context
        printers = if (ReceiptPrinter.isDriverInstalled(context)) ReceiptPrinter.getPrinters(context).toList() else null
    }

    /** Throws when the driver could not be reached. */
    fun waitInitService(context: Context) {
        if (printers == null) startInitConnection(context, true)
        if (printers == null) throw ServiceNotConnectedException("Драйвер принтера не установлен.")
    }

    private fun printer(printerId: Int) =
        (printers ?: throw ServiceNotConnectedException("Нет связи с драйвером принтера.")).firstOrNull { it.id == printerId.toLong() }
            ?: throw DriverException("Принтер $printerId не найден.")

    fun getAllowableSymbolsLineLength(printerId: Int): Int = printer(printerId).allowableSymbolsLineLength

    fun getAllowablePixelLineLength(printerId: Int): Int = printer(printerId).allowablePixelLineLength

    fun printDocument(printerId: Int, document: PrinterDocument) =
        ReceiptPrinter.printDocument(context!!, printer(printerId).id, document)
}
