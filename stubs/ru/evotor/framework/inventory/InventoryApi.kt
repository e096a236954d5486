// Stand-in for the Evotor SDK, written for this build: reads the terminal's catalogue kept in TerminalStore.
package ru.evotor.framework.inventory

import android.content.Context
import android.net.Uri
import ru.evotor.framework.TerminalProvider
import ru.evotor.framework.TerminalStore

/**
 * Reads TerminalStore's in-process database, not the terminal's content provider the SDK queries.
 */
object InventoryApi {
    @JvmField
    val BASE_URI: Uri = Uri.parse("content://" + TerminalProvider.INVENTORY)

    @JvmStatic
    fun getProductByUuid(context: Context, uuid: String): ProductItem? =
        ProductQuery().uuid.equal(uuid).execute(context)?.use { it.toList().firstOrNull() }

    @JvmStatic
    fun getAllBarcodesForProduct(context: Context, productUuid: String): List<String> =
        TerminalStore.db.query("BARCODE", arrayOf("BARCODE"), "COMMODITY_UUID = ?", arrayOf(productUuid), null, null, null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
}
