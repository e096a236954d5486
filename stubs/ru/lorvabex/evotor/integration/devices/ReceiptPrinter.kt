// Stand-in for the maker's printer integration library (ru.lorvabex.evotor.integration), written for this build: the receipt printers of the external printer driver app, as the Android host has them
// installed: each service of the driver package answering ACTION_PRINTER is a printer (meta-data
// "printer_id", "line_length" and "pixel_length"; its label is the printer's name).
package ru.lorvabex.evotor.integration.devices

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.devices.commons.exception.DriverException
import ru.evotor.devices.commons.printer.PrinterDocument

class ReceiptPrinter(val id: Long, val name: String, val allowableSymbolsLineLength: Int, val allowablePixelLineLength: Int) {

    companion object {
        const val DRIVER_PACKAGE = "ru.lorvabex.evotorserviceprinter"
        const val ACTION_PRINTER = "ru.lorvabex.evotor.integration.RECEIPT_PRINTER"

        @JvmStatic
        fun isDriverInstalled(context: Context): Boolean = try {
            context.packageManager.getPackageInfo(DRIVER_PACKAGE, 0); true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        @JvmStatic
        fun getPrinters(context: Context): Array<ReceiptPrinter> {
            val pm = context.packageManager
            return pm.queryIntentServices(Intent(ACTION_PRINTER).setPackage(DRIVER_PACKAGE), PackageManager.GET_META_DATA)
                .mapIndexed { i, it ->
                    val meta = it.serviceInfo.metaData
                    ReceiptPrinter(meta?.getInt("printer_id", i + 1)?.toLong() ?: (i + 1L), it.serviceInfo.loadLabel(pm).toString(),
                        meta?.getInt("line_length", 32) ?: 32, meta?.getInt("pixel_length", 384) ?: 384)
                }.toTypedArray()
        }

        @JvmStatic
        fun getPrinter(context: Context, id: Long): ReceiptPrinter? = getPrinters(context).firstOrNull { it.id == id }

        /** Prints on the driver's printer; the text is kept with the other printed documents. */
        @JvmStatic
        fun printDocument(context: Context, id: Long, document: PrinterDocument) {
            getPrinter(context, id) ?: throw DriverException("Принтер $id не найден.")
            synchronized(DeviceServiceConnector.printed) { DeviceServiceConnector.printed += DeviceServiceConnector.PrintedDocument(id, document.toText()) }
        }
    }
}
