// Stand-in for the maker's printer integration library (ru.lorvabex.evotor.integration), written for this build: hands service (kitchen) print jobs to the maker's ServicePrint app, when the Android host has it
// installed; each job is also kept as text with the other printed documents (printer id -2).
package ru.lorvabex.evotor.integration.apps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.devices.commons.printer.printable.IPrintable
import ru.evotor.framework.receipt.Position

object ServicePrint {
    const val PACKAGE = "ru.lorvabex.evotor.serviceprint"
    const val ACTION_PRINT = "ru.lorvabex.evotor.serviceprint.PRINT"
    const val SERVICE_PRINT_ID = -2L

    @JvmStatic
    fun isAppInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(PACKAGE, 0); true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun printDocuments(context: Context, header: ArrayList<IPrintable>, positions: ArrayList<Position>) {
        val lines = ArrayList(header.map { it.toString() } + positions.map { "${it.name} x ${it.quantity.stripTrailingZeros().toPlainString()}" })
        context.startService(Intent(ACTION_PRINT).setPackage(PACKAGE)
            .putStringArrayListExtra("header", ArrayList(header.map { it.toString() }))
            .putParcelableArrayListExtra("positions", positions))
        synchronized(DeviceServiceConnector.printed) {
            DeviceServiceConnector.printed += DeviceServiceConnector.PrintedDocument(SERVICE_PRINT_ID, lines.joinToString("\n"))
        }
    }
}
