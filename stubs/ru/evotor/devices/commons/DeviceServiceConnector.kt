// Stand-in for the Evotor SDK, written for this build: the connection to the terminal's device service (printer, scales), and their state.
package ru.evotor.devices.commons

import android.content.Context
import ru.evotor.devices.commons.exception.ServiceNotConnectedException
import ru.evotor.devices.commons.services.IPrinterServiceWrapper
import ru.evotor.devices.commons.services.IScalesServiceWrapper
import java.math.BigDecimal

object DeviceServiceConnector {
    private var connected = false
    private val printerService = IPrinterServiceWrapper()
    private val scalesService = IScalesServiceWrapper()

    /** The printer's line width, in characters and in pixels. */
    var symbolsLineLength = 32
    var pixelLineLength = 384
    var printerConnected = true
    /** What lies on the scales; null when no scales are connected. */
    var weightInGrams: BigDecimal? = null
    /** Every document printed, as text, oldest first, with the printer it went to (-1: the built-in one). */
    val printed = mutableListOf<PrintedDocument>()

    data class PrintedDocument(val printerId: Long, val text: String)

    @JvmStatic
    fun startInitConnections(context: Context?) { connected = true }

    @JvmStatic
    fun getPrinterService(): IPrinterServiceWrapper =
        if (connected) printerService else throw ServiceNotConnectedException("Нет связи с сервисом устройств.")

    @JvmStatic
    fun getScalesService(): IScalesServiceWrapper =
        if (connected) scalesService else throw ServiceNotConnectedException("Нет связи с сервисом устройств.")
}
