// Stand-in for the Evotor SDK, written for this build: the terminal host's data (its catalogue,
// users, receipts, KKT and session state), kept in one in-memory SQLite database and in memory.
// Tests and examples fill it through the stand-in's own calls (put..., UserApi/InventoryApi...).
package ru.evotor.framework

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.kkt.FfdVersion
import ru.evotor.framework.receipt.FiscalReceipt
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.users.Grant
import ru.evotor.framework.users.User
import java.math.BigDecimal

object TerminalStore {

    private var database: SQLiteDatabase? = null

    /** The tables read through TerminalProvider and the query classes. */
    val db: SQLiteDatabase
        @Synchronized get() = database ?: SQLiteDatabase.create(null).also {
            it.execSQL("CREATE TABLE COMMODITY (UUID TEXT PRIMARY KEY, PARENT_UUID TEXT, CODE TEXT, TYPE TEXT, NAME TEXT, DESCRIPTION TEXT, PRICE_OUT INTEGER, COST_PRICE INTEGER, QUANTITY INTEGER, MEASURE_NAME TEXT, MEASURE_PRECISION INTEGER, MEASURE_CODE INTEGER, ALCOHOL_BY_VOLUME INTEGER, ALCOHOL_PRODUCT_KIND_CODE INTEGER, TARE_VOLUME INTEGER, TAX_NUMBER TEXT, CLASSIFICATION_CODE TEXT, ALLOW_PARTIAL_SALE TEXT, IS_EXCISABLE INTEGER, IS_AGE_LIMITED INTEGER, IS_GROUP INTEGER)")
            it.execSQL("CREATE TABLE BARCODE (BARCODE TEXT, COMMODITY_UUID TEXT)")
            it.execSQL("CREATE TABLE USERS (USER_UUID TEXT PRIMARY KEY, USER_SECOND_NAME TEXT, USER_FIRST_NAME TEXT, USER_INN TEXT, USER_PHONE TEXT, USER_PIN TEXT, ROLE_UUID TEXT, ROLE_TITLE TEXT, USER_POSITION TEXT)")
            it.execSQL("CREATE TABLE ROLES (UUID TEXT PRIMARY KEY, TITLE TEXT)")
            it.execSQL("CREATE TABLE RECEIPTS (UUID TEXT PRIMARY KEY, BASE_RECEIPT_UUID TEXT, NUMBER TEXT, TYPE TEXT, DATE INTEGER, CLIENT_EMAIL TEXT, CLIENT_PHONE TEXT, EXTRA TEXT, SESSION_NUMBER INTEGER, RECEIPT_FROM_INTERNET INTEGER, PAYMENT_ADDRESS TEXT, PAYMENT_PLACE TEXT)")
            it.execSQL("CREATE TABLE POSITIONS (RECEIPT_UUID TEXT, UUID TEXT, NAME TEXT, QUANTITY TEXT, PRICE TEXT)")
            it.execSQL("CREATE TABLE KKT (SERIAL_NUMBER TEXT, FFD_VERSION TEXT, REGISTERED_AGENT_TYPES TEXT, REGISTERED_SUBAGENT_TYPES TEXT)")
            database = it
        }

    val grants = mutableListOf<Grant>()
    var authenticatedUserUuid: String? = null

    /** Receipts by uuid, and the receipt of each type now open on the terminal. */
    val receipts = LinkedHashMap<String, Receipt>()
    val openReceipts = HashMap<Receipt.Type, String>()
    val fiscalReceipts = HashMap<String, List<FiscalReceipt>>()

    var sessionOpened: Boolean? = null
    var lastSessionNumber: Long? = null
    /** The open session has run past 24 hours: receipts can't be printed until it is closed. */
    var sessionExpired = false
    var vat20Active = true
    var kktRegistrationNumber = "0000000000000000"
    var fiscalStorageNumber = "9999000000000000"

    /** Drops everything kept. */
    @Synchronized
    fun reset() {
        database?.close(); database = null
        grants.clear(); authenticatedUserUuid = null
        receipts.clear(); openReceipts.clear(); fiscalReceipts.clear()
        sessionOpened = null; lastSessionNumber = null; sessionExpired = false; vat20Active = true
    }

    private fun BigDecimal?.scaled(factor: Int) = this?.movePointRight(factor)?.toLong()

    /** Puts a product or a group (with its barcodes) into the catalogue, replacing one of the same uuid. */
    fun putProduct(item: ProductItem, vararg barcodes: String) {
        val v = ContentValues()
        v.put("UUID", item.uuid); v.put("PARENT_UUID", item.parentUuid); v.put("CODE", item.code)
        v.put("NAME", item.name); v.put("TAX_NUMBER", item.taxNumber.name)
        v.put("IS_GROUP", if (item is ProductItem.ProductGroup) 1 else 0)
        if (item is ProductItem.Product) {
            v.put("TYPE", item.type.name); v.put("DESCRIPTION", item.description)
            v.put("PRICE_OUT", item.price.scaled(2)); v.put("COST_PRICE", item.costPrice.scaled(2))
            v.put("QUANTITY", item.quantity.scaled(3))
            v.put("MEASURE_NAME", item.measure.name); v.put("MEASURE_PRECISION", item.measure.precision)
            v.put("MEASURE_CODE", item.measure.code)
            v.put("ALCOHOL_BY_VOLUME", item.alcoholByVolume.scaled(3)); v.put("ALCOHOL_PRODUCT_KIND_CODE", item.alcoholProductKindCode)
            v.put("TARE_VOLUME", item.tareVolume.scaled(3)); v.put("CLASSIFICATION_CODE", item.classificationCode)
            v.put("ALLOW_PARTIAL_SALE", item.allowPartialRealization?.name)
            v.put("IS_EXCISABLE", item.isExcisable?.let { if (it) 1 else 0 })
            v.put("IS_AGE_LIMITED", item.isAgeLimited?.let { if (it) 1 else 0 })
        }
        db.insertWithOnConflict("COMMODITY", null, v, SQLiteDatabase.CONFLICT_REPLACE)
        barcodes.forEach { db.insert("BARCODE", null, ContentValues().apply { put("BARCODE", it); put("COMMODITY_UUID", item.uuid) }) }
    }

    /** Adds a role (with its grant titles) or a user. */
    fun putRole(uuid: String, title: String, vararg grantTitles: String) {
        db.insertWithOnConflict("ROLES", null, ContentValues().apply { put("UUID", uuid); put("TITLE", title) }, SQLiteDatabase.CONFLICT_REPLACE)
        grantTitles.forEach { grants += Grant(it, uuid) }
    }

    fun putUser(user: User) {
        val v = ContentValues()
        v.put("USER_UUID", user.uuid); v.put("USER_SECOND_NAME", user.secondName); v.put("USER_FIRST_NAME", user.firstName)
        v.put("USER_INN", user.inn); v.put("USER_PHONE", user.phone); v.put("USER_PIN", user.pin)
        v.put("ROLE_UUID", user.roleUuid); v.put("ROLE_TITLE", user.roleTitle); v.put("USER_POSITION", user.position)
        db.insertWithOnConflict("USERS", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The KKT's registration data; agent types are given as enum ordinals. */
    fun putKkt(serialNumber: String?, ffdVersion: FfdVersion?, agentTypes: List<Int> = emptyList(), subagentTypes: List<Int> = emptyList()) {
        db.delete("KKT", null, null)
        db.insert("KKT", null, ContentValues().apply {
            put("SERIAL_NUMBER", serialNumber); put("FFD_VERSION", ffdVersion?.name)
            put("REGISTERED_AGENT_TYPES", agentTypes.joinToString(",")); put("REGISTERED_SUBAGENT_TYPES", subagentTypes.joinToString(","))
        })
    }

    /** Keeps a receipt and its header and positions as table rows. */
    fun putReceipt(receipt: Receipt) {
        val h = receipt.header
        receipts[h.uuid] = receipt
        val v = ContentValues()
        v.put("UUID", h.uuid); v.put("BASE_RECEIPT_UUID", h.baseReceiptUuid); v.put("NUMBER", h.number); v.put("TYPE", h.type.name)
        v.put("DATE", h.date?.time); v.put("CLIENT_EMAIL", h.clientEmail); v.put("CLIENT_PHONE", h.clientPhone); v.put("EXTRA", h.extra)
        v.put("SESSION_NUMBER", h.sessionNumber); v.put("RECEIPT_FROM_INTERNET", if (h.receiptFromInternet) 1 else 0)
        v.put("PAYMENT_ADDRESS", h.paymentAddress); v.put("PAYMENT_PLACE", h.paymentPlace)
        db.insertWithOnConflict("RECEIPTS", null, v, SQLiteDatabase.CONFLICT_REPLACE)
        db.delete("POSITIONS", "RECEIPT_UUID = ?", arrayOf(h.uuid))
        receipt.positions.forEach {
            db.insert("POSITIONS", null, ContentValues().apply {
                put("RECEIPT_UUID", h.uuid); put("UUID", it.uuid); put("NAME", it.name)
                put("QUANTITY", it.quantity.toPlainString()); put("PRICE", it.priceWithDiscountPosition.toPlainString())
            })
        }
    }
}
