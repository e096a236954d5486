// Stand-in for the Evotor SDK, written for this build: the host's content providers (catalogue,
// users and roles, receipts, KKT), answering from TerminalStore's tables. A test registers it for
// each authority in AUTHORITIES (e.g. Robolectric.setupContentProvider).
package ru.evotor.framework

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class TerminalProvider : ContentProvider() {

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val path = uri.pathSegments
        val where = selection?.takeIf { it.isNotBlank() }
        return when (uri.authority) {
            INVENTORY -> when (path.firstOrNull()) {
                "Commodity" -> TerminalStore.db.query("COMMODITY", projection, where, selectionArgs, null, null, sortOrder)
                "Barcode" -> TerminalStore.db.query("BARCODE", projection, where, selectionArgs, null, null, sortOrder)
                else -> null
            }
            USERS -> when (path.firstOrNull()) {
                "users" -> TerminalStore.db.query("USERS", projection, where, selectionArgs, null, null, sortOrder)
                "roles" -> TerminalStore.db.query("ROLES", projection, where, selectionArgs, null, null, sortOrder)
                else -> null
            }
            RECEIPTS -> when {
                path.size >= 3 && path[2] == "positions" ->
                    TerminalStore.db.query("POSITIONS", projection, "RECEIPT_UUID = ?", arrayOf(path[1]), null, null, null)
                path.firstOrNull() == "receipts" -> TerminalStore.db.query("RECEIPTS", projection, where, selectionArgs, null, null, sortOrder)
                else -> null
            }
            KKT -> TerminalStore.db.query("KKT", projection, where, selectionArgs, null, null, sortOrder)
            else -> null
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val INVENTORY = "ru.evotor.evotorpos.inventory"
        const val USERS = "ru.evotor.evotorpos.users"
        const val RECEIPTS = "ru.evotor.evotorpos.v2.receipt"
        const val KKT = "ru.evotor.evotorpos.kkt"
        val AUTHORITIES = listOf(INVENTORY, USERS, RECEIPTS, KKT)
    }
}
