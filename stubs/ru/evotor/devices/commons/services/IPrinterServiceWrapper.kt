// Stand-in for the Evotor SDK, written for this build: the terminal's printer and scales as the device service hands them out.
package ru.evotor.devices.commons.services

import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.devices.commons.exception.DeviceServiceException
import ru.evotor.devices.commons.printer.PrinterDocument
import ru.evotor.devices.commons.scales.Weight

/** The built-in printer (device -1, the default); it keeps each printed document as text. */
open class IPrinterServiceWrapper internal constructor() {
    fun getAllowableSymbolsLineLength(deviceId: Int): Int = DeviceServiceConnector.symbolsLineLength
    fun getAllowablePixelLineLength(deviceId: Int): Int = DeviceServiceConnector.pixelLineLength

    fun printDocument(deviceId: Int, document: PrinterDocument) {
        if (!DeviceServiceConnector.printerConnected) throw DeviceServiceException("Принтер не подключен.")
        synchronized(DeviceServiceConnector.printed) { DeviceServiceConnector.printed += DeviceServiceConnector.PrintedDocument(deviceId.toLong(), document.toText()) }
    }
}

/** The scales: they answer the weight put on them (DeviceServiceConnector.weightInGrams). */
open class IScalesServiceWrapper internal constructor() {
    fun getWeight(deviceId: Int): Weight =
        Weight(DeviceServiceConnector.weightInGrams ?: throw DeviceServiceException("Весы не подключены."))
}
