// Stand-in for the Evotor SDK, written for this build: the catalogue table's address (served by TerminalProvider).
package ru.evotor.framework.inventory

import android.net.Uri

object ProductTable {
    @JvmField
    val URI: Uri = Uri.withAppendedPath(InventoryApi.BASE_URI, "Commodity")
}
