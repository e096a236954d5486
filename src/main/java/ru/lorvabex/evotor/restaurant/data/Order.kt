/*
 * Models a restaurant order and keeps it in the SQLite table Orders, with its positions stored
 * separately through OrderPosition. Queries that return orders build them only through the private
 * cursor constructor, which also loads the linked table and the positions, so the order of COLUMNS
 * must match the cursor indexes read there. Saving goes through write, which puts the order row
 * and then replaces all position rows of the order in one transaction. The nextAction field is the
 * order's status: assigning it notifies observers, and most queries filter or count by it.
 * Discount computes order-level reductions on top of the position totals.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import androidx.core.database.sqlite.transaction
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import java.util.Observable
import org.json.JSONObject
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.data.Order.Discount.Type.FIXED
import ru.lorvabex.evotor.restaurant.data.Order.Discount.Type.PERCENT
import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentDetails
import ru.lorvabex.evotorhelpers.getFullName
import ru.lorvabex.helpers.Constants.HUNDRED
import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.isZero
import ru.lorvabex.helpers.replaceAll
import ru.lorvabex.helpers.data.BaseEntity

/**
 * Extends BaseEntity, which holds id and uuid; constructors that don't delegate to super call its
 * no-argument constructor.
 */
class Order : BaseEntity {

    /**
     * Stored in table_uuid; null for an order with no dining table, which isCheckPrinted depends
     * on.
     */
    var tableUuid : String? = null
    /**
     * Stored as epoch milliseconds in date_created, which the queries sort and filter by.
     */
    val dateCreated : Date
    var comment : String? = null
    val userName: String
    val userUuid: String?
    @Transient val observable : Observable = OrderObservable()
    /**
     * The initializer writes the backing field directly and does not notify; later assignments,
     * including those in constructor bodies, go through the setter.
     */
    var nextAction: NextAction = NextAction.servicePrint
        set(value) {
            field = value
            (observable as OrderObservable).change()
            observable.notifyObservers(this)
        }
    /**
     * Set only for orders built from an ExtOrder or loaded from the database; the column is
     * UNIQUE, so each external order maps to at most one local order.
     */
    val externalUuid: String?
    val externalDetails: ExternalOrderDetails?
    var paymentDetails: PaymentDetails? = null
    var queueNumber: Int? = null
    var discount: Discount? = null
    var creditReceiptUuid: String? = null
    var origin: Origin? = null

    /**
     * Kept out of the row and out of Gson output; filled from tableUuid by fillTable or passed to
     * the table constructor.
     */
    @Transient
    var table: Table? = null

    /**
     * Serialized by Gson under the key positions; the public positions view is read-only, so
     * changes go through setPositions, removePositions or the ExtOrder constructor.
     */
    @SerializedName(value = "positions")
    private val _positions: MutableList<OrderPosition> = mutableListOf()
    val positions: List<OrderPosition>
        get() = _positions

    /**
     * Sums each position's total with modifiers but before the order discount; an order with no
     * positions gives BigDecimal.ZERO.
     */
    val totalWithoutDocumentDiscount: BigDecimal
        get() = _positions.fold(BigDecimal.ZERO) { result, op -> result + op.totalWithModificatorsWithoutDocumentDiscount }

    /**
     * Empty author, status servicePrint, no table and no external data.
     */
    constructor() {
        dateCreated = Date()
        userName = ""
        userUuid = null
        nextAction = NextAction.servicePrint
        externalUuid = null
        externalDetails = null
    }

    /**
     * Keeps the given id and uuid and takes the author name and uuid from user; table, positions
     * and status keep their defaults.
     */
    constructor(id: Long?, uuid: String, user: User) : super(id, uuid) {
        dateCreated = Date()
        userName = user.getFullName()
        userUuid = user.uuid
        externalUuid = null
        externalDetails = null
    }

    /**
     * New order by user at table; table may be null, leaving tableUuid null as well.
     */
    constructor(user: User, table: Table?) {
        dateCreated = Date()
        userName = user.getFullName()
        userUuid = user.uuid
        tableUuid = table?.uuid
        this.table = table
        externalUuid = null
        externalDetails = null
    }

    /**
     * Copies the table, comment, origin, status and linked Table under a new author and a new
     * creation date; positions, discount, payment details, queue number and credit receipt are not
     * carried over.
     */
    constructor(order: Order, userName: String, userUuid: String) {
        this.tableUuid = order.tableUuid
        this.comment = order.comment
        this.userName = userName
        this.userUuid = userUuid
        this.origin = order.origin
        this.nextAction = order.nextAction
        this.table = order.table
        dateCreated = Date()
        externalUuid = null
        externalDetails = null
    }

    /**
     * Keeps the external creation date, comment and uuid, starts at confirm so
     * isExternalOrderConfirmed is false, records a fixed author label with no user uuid, and takes
     * the given positions.
     */
    constructor(order: ExtOrder, positions: List<OrderPosition>) {
        dateCreated = order.createdAt
        nextAction = NextAction.confirm
        comment = order.comment
        userName = "Сайт/бот/API"
        userUuid = null
        externalUuid = order.uuid
        externalDetails = ExternalOrderDetails(order)
        _positions += positions
    }

    /**
     * Reads one row whose columns follow COLUMNS (0 is _id, 14 is origin); it also runs further
     * queries for the table and the positions, so db must stay open while the cursor is read.
     */
    private constructor(db: SQLiteDatabase, cursor: Cursor) : super(cursor.getLong(0), cursor.getString(1)) {
        tableUuid = cursor.getString(2)
        dateCreated = Date(cursor.getLong(3))
        comment = cursor.getString(4)
        userName = cursor.getString(5)
        // NextAction.valueOf throws on a NULL or unknown name, so every stored row must hold a
        // valid status name.
        nextAction = NextAction.valueOf(cursor.getString(6))
        fillTable(db)
        _positions += OrderPosition.selectByOrder(db, uuid)
        // toContentValues writes Gson's text null when the value is null, and Gson parses that
        // text back to null, so an absent value loads as null.
        paymentDetails = cursor.getString(7)?.let {
            ServerAPI.GSON.fromJson<PaymentDetails>(it, object : TypeToken<PaymentDetails>() {}.type)
        }
        externalUuid = if (cursor.isNull(8)) null else cursor.getString(8)
        val extDetailsStr = if (cursor.isNull(9)) null else cursor.getString(9)
        externalDetails = extDetailsStr?.let {
            ServerAPI.GSON.fromJson<ExternalOrderDetails>(it, object : TypeToken<ExternalOrderDetails>() {}.type)
        }
        queueNumber = if (cursor.isNull(10)) null else cursor.getInt(10)
        discount = if (cursor.isNull(11)) null else cursor.getString(11)
            ?.let { ServerAPI.GSON.fromJson<Discount>(it, object : TypeToken<Discount>() {}.type) }
        userUuid = if (cursor.isNull(12)) null else cursor.getString(12)
        creditReceiptUuid = if (cursor.isNull(13)) null else cursor.getString(13)
        // A blank or unknown name becomes null instead of failing the load, unlike next_action.
        origin = parseOrigin(
                if (cursor.isNull(14)) null else cursor.getString(14)
        )
    }

    override val tableName: String
        get() = TABLE_NAME

    /**
     * Looks the table up by tableUuid; with no tableUuid the field is set to null.
     */
    fun fillTable(db: SQLiteDatabase) {
        table = tableUuid?.let { Table.select(db, it) }
    }

    /**
     * Every column read by the cursor constructor has to be put here too, or its value is lost on
     * save; origin is stored by name so parseOrigin can read it back.
     */
    override fun toContentValues() = super.toContentValues().apply {
        put(COL_TABLE_UUID, tableUuid)
        put(COL_DATE_CREATED, dateCreated.time)
        put(COL_COMMENT, comment)
        put(COL_USER_NAME, userName)
        put(COL_NEXT_ACTION, nextAction.toString())
        put(COL_PAYMENT_DETAILS, ServerAPI.GSON.toJson(paymentDetails))
        put(COL_EXTERNAL_UUID, externalUuid)
        put(COL_EXTERNAL_DETAILS, ServerAPI.GSON.toJson(externalDetails))
        put(COL_QUEUE_NUMBER, queueNumber)
        put(COL_DISCOUNT, ServerAPI.GSON.toJson(discount))
        put(COL_USER_UUID, userUuid)
        put(COL_CREDIT_RECEIPT_UUID, creditReceiptUuid)
        put(COL_ORIGIN, origin?.name)
    }

    /**
     * The androidx transaction helper commits only if the block finishes without throwing. It
     * writes the order row, deletes every stored position of the order, then writes a new
     * OrderPosition built from each listed one, with orderUuid set on that copy. Positions whose
     * quantity and printed quantity are both zero are dropped, so a line cleared before printing
     * leaves no row while a printed one is kept.
     */
    override fun write(db: SQLiteDatabase, conflictAlgorithm: Int, updateId: Boolean) {
        db.transaction {
            super.write(db, conflictAlgorithm, updateId)
            // Deleting first means positions removed from the list since the last save also leave
            // the database.
            OrderPosition.deleteByOrder(db, uuid)
            positions
                    .filter { !it.quantity.isZero || !it.quantityPrinted.isZero }
                    .map {
                        OrderPosition(it).let {
                            it.orderUuid = uuid
                            it
                        }
                    }
                    .forEach { it.write(db) }
        }
    }

    /**
     * Replaces the whole list with value through the replaceAll helper.
     */
    fun setPositions(value: Collection<OrderPosition>) {
        _positions replaceAll value
    }

    /**
     * For each item, every position with the same uuid (case ignored) is handled: equal quantities
     * mark the position for removal and end the search for that item; otherwise the item's
     * quantity is subtracted. Example: position 3 and item 1 leaves 2; item 3 removes it. Marked
     * positions are removed after the loops, so the list is not changed while it is iterated.
     */
    fun removePositions(value: Collection<OrderPosition>) {
        val positionsToRemove = HashSet<OrderPosition>()
        for (item in value) {
            for (position in _positions) {
                if (item.uuid.equals(position.uuid, ignoreCase = true)) {
                    if (item.quantity.compareTo(position.quantity) == 0) {
                        //remove completely
                        positionsToRemove.add(position)
                        break
                    } else {
                        //reduce by quantity delta
                        position.quantity = position.quantity.subtract(item.quantity)
                    }
                }
            }
        }
        _positions.removeAll(positionsToRemove)
    }

    /**
     * org.json's put drops the key when the value is null, so an order without an id has no
     * order_id entry.
     */
    val infoForExtra: JSONObject
        get() {
            val jObject = JSONObject()
            jObject.put("order_id", id)
            jObject.put("order_uuid", uuid)
            return jObject
        }

    /**
     * Product names joined by a comma and space, with none after the last; empty text for an order
     * with no positions.
     */
    val positionsText: String
        get() {
            val sb = StringBuilder()
            for (item in _positions) {
                sb.append(item.productName)
                if (_positions.indexOf(item) != _positions.size - 1)
                    sb.append(", ")
            }
            return sb.toString()
        }

    /**
     * True in the payment stage for an order at a table that has no credit receipt.
     */
    val isCheckPrinted: Boolean
        get() = nextAction == NextAction.payment && tableUuid != null && creditReceiptUuid == null

    /**
     * An external order counts as confirmed once its status has left confirm.
     */
    val isExternalOrderConfirmed: Boolean
        get() = externalUuid != null && nextAction != NextAction.confirm

    /**
     * Editing is blocked by a printed check, a confirmed external order, transfer to delivery, or
     * the decrease-only status.
     */
    val isEditable: Boolean
        get() = !isCheckPrinted && !isExternalOrderConfirmed
                && nextAction != NextAction.transferToDelivery && nextAction != NextAction.editDecreaseOnly

    /**
     * True exactly when a credit receipt uuid is set.
     */
    val usePaymentIntent: Boolean
        get() = creditReceiptUuid != null

    /**
     * Stored by name in next_action, so renaming a constant makes existing rows fail in valueOf.
     */
    enum class NextAction {
        confirm, servicePrint, check, payment, done, canceled, transferToDelivery, sendToTerminal, fiscalization,
        creditPrint, editDecreaseOnly
    }

    /**
     * Stored by name in origin; parseOrigin turns unknown names into null.
     */
    enum class Origin {
        CUSTOMER_VOICE
    }

    private inner class OrderObservable : Observable() {
        fun change() {
            setChanged()
        }
    }

    /**
     * Groups statuses into states; fetchClosedOrders and countClosedOrders filter on the Closed
     * set.
     */
    enum class State(val nextActions: Set<NextAction>) {
        Editable(setOf(NextAction.servicePrint, NextAction.check)),
        Active(setOf(NextAction.servicePrint, NextAction.check, NextAction.payment)),
        Paid(setOf(NextAction.done)),
        Canceled(setOf(NextAction.canceled)),
        Closed(setOf(NextAction.done, NextAction.canceled, NextAction.transferToDelivery))
    }

    /**
     * Snapshot of an external order kept as JSON in external_details and replaced through
     * updateExternalDetails.
     */
    class ExternalOrderDetails(
            val number: Int,
            val state: ExtOrder.State,
            val contact: ExtOrder.Contacts,
            val createdAt: Date,
            val updatedAt: Date?
    ) {
        constructor(order: ExtOrder) : this(order.number, order.state, order.contacts, order.createdAt, order.updatedAt)
    }

    /**
     * Order-level discount where value is either an amount or a percentage; stored as JSON in the
     * discount column.
     */
    data class Discount(val type: Type, val value: BigDecimal) {

        companion object {
            fun FixedDiscount(value: BigDecimal) = Discount(FIXED, value)

            fun PercentDiscount(value: BigDecimal) = Discount(PERCENT, value)
        }

        /**
         * Returns the discount amount: a fixed one is capped at orderSum (500 off 300 gives 300),
         * a percentage is orderSum times value/100 (10 on 1000 gives 100) with no rounding.
         */
        fun calculate(orderSum: BigDecimal) = when (type) {
            FIXED -> value.min(orderSum)
            PERCENT -> orderSum.multiply(value.divide(HUNDRED))
        }

        /**
         * Returns the sum after the discount. Fixed: a zero sum stays zero, otherwise the amount
         * is capped at the sum, so 300 with 500 off gives 0. Percent: capped at 100 and rounded to
         * two decimals half up, so 999.99 with 15 gives 999.99 × 85 / 100 = 849.9915, then 849.99.
         */
        fun calculateTotalWithDiscount(sum: BigDecimal): BigDecimal = when (type) {
            FIXED -> {
                if (sum.isZero) {
                    BigDecimal.ZERO
                } else {
                    val finalDiscount = value.min(sum)
                    sum.subtract(finalDiscount)
                }
            }
            PERCENT -> {
                val finalDiscount = value.min(HUNDRED)
                val percentWithoutDiscount = HUNDRED.subtract(finalDiscount)
                val sumWithDiscount = sum.multiply(percentWithoutDiscount)
                sumWithDiscount.divide(HUNDRED, 2, RoundingMode.HALF_UP)
            }
        }

        /**
         * Fixed amounts use the currency symbol formatter; percentages print as the number
         * followed by a percent sign.
         */
        override fun toString(): String = when (type) {
            FIXED -> value.formatCurrencySymbol()
            PERCENT -> "$value%"
        }

        enum class Type {
            FIXED, PERCENT
        }

    }

    companion object {

        /**
         * Null, blank and unknown names give null instead of an exception, so rows with missing or
         * stale origin values still load.
         */
        private fun parseOrigin(value: String?): Origin? {
            if (value.isNullOrBlank()) return null
            return runCatching { Origin.valueOf(value) }.getOrNull()
        }

        const val TABLE_NAME = "Orders"

        private const val COL_TABLE_UUID = "table_uuid"
        private const val COL_DATE_CREATED = "date_created"
        private const val COL_COMMENT = "comment"
        private const val COL_USER_NAME = "user_name"
        private const val COL_NEXT_ACTION = "next_action"
        private const val COL_PAYMENT_DETAILS = "payment_details"
        private const val COL_EXTERNAL_UUID = "external_uuid"
        private const val COL_EXTERNAL_DETAILS = "external_details"
        private const val COL_QUEUE_NUMBER = "queue_number"
        private const val COL_DISCOUNT = "discount"
        private const val COL_USER_UUID = "user_uuid"
        private const val COL_CREDIT_RECEIPT_UUID = "credit_receipt_uuid"
        private const val COL_ORIGIN = "origin"

        /**
         * table_uuid references Tables(uuid) with ON DELETE RESTRICT, which refuses to delete a
         * dining table still used by an order when foreign keys are enforced; external_uuid is
         * UNIQUE yet allows many NULLs.
         */
        private const val CREATE_TABLE = ("CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME
                + "("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "uuid TEXT NOT NULL UNIQUE, "
                + "$COL_TABLE_UUID TEXT REFERENCES Tables(uuid) ON DELETE RESTRICT, "
                + "$COL_DATE_CREATED INTEGER NOT NULL, "
                + "$COL_COMMENT TEXT, "
                + "$COL_USER_NAME TEXT NOT NULL, "
                + "$COL_NEXT_ACTION TEXT, "
                + "$COL_PAYMENT_DETAILS TEXT, "
                + "$COL_EXTERNAL_UUID TEXT UNIQUE, "
                + "$COL_EXTERNAL_DETAILS TEXT, "
                + "$COL_QUEUE_NUMBER TEXT, "
                + "$COL_DISCOUNT TEXT, "
                + "$COL_USER_UUID TEXT, "
                + "$COL_CREDIT_RECEIPT_UUID TEXT, "
                + "$COL_ORIGIN TEXT );")

        /**
         * Serves filters on next_action combined with date_created ordering or ranges, as in
         * selectByNextAction and the closed-order queries.
         */
        private const val CREATE_INDEX_NEXT_ACTION_DATE_CREATED =
                "CREATE INDEX IF NOT EXISTS orders_idx_for_next_action_date_created ON $TABLE_NAME($COL_NEXT_ACTION, $COL_DATE_CREATED);"

        /**
         * The cursor constructor reads by position in this array, so a new column must be appended
         * here and read at the next index there.
         */
        private val COLUMNS = arrayOf(
                "_id",
                "uuid",
                COL_TABLE_UUID,
                COL_DATE_CREATED,
                COL_COMMENT,
                COL_USER_NAME,
                COL_NEXT_ACTION,
                COL_PAYMENT_DETAILS,
                COL_EXTERNAL_UUID,
                COL_EXTERNAL_DETAILS,
                COL_QUEUE_NUMBER,
                COL_DISCOUNT,
                COL_USER_UUID,
                COL_CREDIT_RECEIPT_UUID,
                COL_ORIGIN
        )

        /**
         * Creates the table with every column plus the status and date index; IF NOT EXISTS makes
         * both statements do nothing when they already exist.
         */
        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
            db.execSQL(CREATE_INDEX_NEXT_ACTION_DATE_CREATED)
        }

        /**
         * Each block runs when the stored version is below its threshold, so an old database
         * passes through all later blocks in order; a version 8 database gets every step. A new
         * column needs a block here with a new threshold as well as an entry in CREATE_TABLE.
         */
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD $COL_PAYMENT_DETAILS TEXT;")
            }
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD $COL_EXTERNAL_UUID TEXT DEFAULT NULL;")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD $COL_EXTERNAL_DETAILS TEXT;")
                // SQLite's ALTER TABLE ADD cannot add a UNIQUE column, so uniqueness of
                // external_uuid comes from this separate index.
                db.execSQL("CREATE UNIQUE INDEX `unq_${TABLE_NAME}_$COL_EXTERNAL_UUID` ON $TABLE_NAME ($COL_EXTERNAL_UUID);")
            }
            if (oldVersion < 13) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD $COL_QUEUE_NUMBER TEXT DEFAULT NULL;")
            }
            if (oldVersion < 15) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD $COL_DISCOUNT TEXT DEFAULT NULL;")
            }
            if (oldVersion < 17) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD $COL_USER_UUID TEXT DEFAULT NULL;")
            }
            if (oldVersion < 18) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD $COL_CREDIT_RECEIPT_UUID TEXT DEFAULT NULL;")
            }
            if (oldVersion < 21) {
                // Same statement as onCreate; IF NOT EXISTS makes it do nothing where the index
                // already exists.
                db.execSQL(CREATE_INDEX_NEXT_ACTION_DATE_CREATED)
            }
            if (oldVersion < 22) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD $COL_ORIGIN TEXT;")
            }
        }

        /**
         * Loads every order, newest first, each with its table and positions.
         */
        fun select(db: SQLiteDatabase): List<Order> {
            return db.query(
                    TABLE_NAME,
                    COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    "$COL_DATE_CREATED DESC"
            ).use {
                val result = mutableListOf<Order>()
                while (it.moveToNext()) {
                    result += Order(db, it)
                }
                result
            }
        }

        /**
         * Open means one of the five statuses below; one placeholder per status, joined with OR.
         */
        fun selectOpened(db: SQLiteDatabase): List<Order> {
            val where = listOf(
                    "$COL_NEXT_ACTION = ?", "$COL_NEXT_ACTION = ?",
                    "$COL_NEXT_ACTION = ?", "$COL_NEXT_ACTION = ?",
                    "$COL_NEXT_ACTION = ?"
            ).joinToString(" OR ")
            return db.query(
                    TABLE_NAME,
                    COLUMNS,
                    where,
                    arrayOf(
                            NextAction.servicePrint.name, NextAction.check.name,
                            NextAction.payment.name, NextAction.creditPrint.name,
                            NextAction.editDecreaseOnly.name
                    ),
                    null,
                    null,
                    "$COL_DATE_CREATED DESC"
            ).use {
                val result = mutableListOf<Order>()
                while (it.moveToNext()) {
                    result += Order(db, it)
                }
                result
            }
        }

        /**
         * With oldest set, only orders created strictly after that time are returned; newest
         * first.
         */
        fun selectByNextAction(db: SQLiteDatabase, nextAction: NextAction, oldest: Date? = null): List<Order> {
            val where = mutableListOf<String>().apply {
                add("$COL_NEXT_ACTION = ?")
            }
            val selectionArgs = mutableListOf<String>().apply {
                add(nextAction.name)
            }
            if (oldest != null) {
                where += "$COL_DATE_CREATED > ?"
                selectionArgs += oldest.time.toString()
            }
            return db.query(
                    TABLE_NAME,
                    COLUMNS,
                    where.joinToString(separator = " AND "),
                    selectionArgs.toTypedArray(),
                    null,
                    null,
                    "$COL_DATE_CREATED DESC"
            ).use {
                val result = mutableListOf<Order>()
                while (it.moveToNext()) {
                    result += Order(db, it)
                }
                result
            }
        }

        /**
         * One placeholder per status inside IN. With an empty list and no date the where text is
         * empty, Android's query then adds no WHERE clause, and every order is returned; with only
         * oldest, just the date filter applies.
         */
        fun selectByNextAction(db: SQLiteDatabase, nextActions: List<NextAction>, oldest: Date? = null): List<Order> {
            val where = mutableListOf<String>()
            val selectionArgs = mutableListOf<String>()
            if (nextActions.isNotEmpty()) {
                where += "$COL_NEXT_ACTION IN (${nextActions.joinToString(", ") { "?" }})"
                selectionArgs += nextActions.map { it.name }
            }
            if (oldest != null) {
                where += "$COL_DATE_CREATED > ?"
                selectionArgs += oldest.time.toString()
            }
            return db.query(
                    TABLE_NAME,
                    COLUMNS,
                    where.joinToString(separator = " AND "),
                    selectionArgs.toTypedArray(),
                    null,
                    null,
                    "$COL_DATE_CREATED DESC"
            ).use {
                val result = mutableListOf<Order>()
                while (it.moveToNext()) {
                    result += Order(db, it)
                }
                result
            }
        }

        /**
         * COUNT(*) yields one row, so the 0 branch only covers a cursor with no rows.
         */
        fun getNumberByNextAction(db: SQLiteDatabase, nextAction: NextAction): Int {
            return db.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME where $COL_NEXT_ACTION = ?", arrayOf(nextAction.name)).use {
                if (it.moveToNext()) {
                    it.getInt(0)
                } else {
                    0
                }
            }
        }

        /**
         * Получает количество заказов для каждого статуса NextAction
         */
        fun getOrderCounts(db: SQLiteDatabase): Map<NextAction, Int> {
            // Statuses with no orders produce no GROUP BY row and are missing from the map, so
            // callers must treat a missing key as zero. The IN list admits only enum names, so
            // valueOf below meets no unknown names.
            val result = mutableMapOf<NextAction, Int>()
            db.rawQuery("""
        SELECT $COL_NEXT_ACTION, COUNT(*) 
        FROM $TABLE_NAME 
        WHERE $COL_NEXT_ACTION IN (?, ?, ?, ?, ?, ?, ?, ?)
        GROUP BY $COL_NEXT_ACTION
    """, arrayOf(
                    NextAction.confirm.name,
                    NextAction.fiscalization.name,
                    NextAction.sendToTerminal.name,
                    NextAction.servicePrint.name,
                    NextAction.check.name,
                    NextAction.payment.name,
                    NextAction.creditPrint.name,
                    NextAction.editDecreaseOnly.name
            )).use { cursor ->
                while (cursor.moveToNext()) {
                    val nextActionName = cursor.getString(0)
                    val count = cursor.getInt(1)
                    result[NextAction.valueOf(nextActionName)] = count
                }
            }
            return result
        }

        /**
         * uuid is UNIQUE, so at most one row matches; null when none does.
         */
        fun select(db: SQLiteDatabase, uuid: String) : Order? {
            return db.query(
                    TABLE_NAME,
                    COLUMNS,
                    "uuid = ?",
                    arrayOf(uuid),
                    null,
                    null,
                    null
            ).use {
                if (it.moveToNext()) {
                    Order(db, it)
                } else {
                    null
                }
            }
        }

        /**
         * external_uuid is unique, so at most one local order matches; null when none does.
         */
        fun getByExternalUuid(db: SQLiteDatabase, uuid: String) : Order? {
            return db.query(
                    TABLE_NAME,
                    COLUMNS,
                    "$COL_EXTERNAL_UUID = ?",
                    arrayOf(uuid),
                    null,
                    null,
                    null
            ).use {
                if (it.moveToNext()) {
                    Order(db, it)
                } else {
                    null
                }
            }
        }

        /**
         * Rewrites only external_details of the row with this external uuid; if no row matches,
         * nothing changes.
         */
        fun updateExternalDetails(db: SQLiteDatabase, extUuid: String, details: ExternalOrderDetails) {
            db.update(
                    TABLE_NAME,
                    ContentValues().apply { put(COL_EXTERNAL_DETAILS, ServerAPI.GSON.toJson(details)) },
                    "$COL_EXTERNAL_UUID = ?",
                    arrayOf(extUuid)
            )
        }

        /**
         * Counts all rows whatever their status, returned as a Long.
         */
        @JvmStatic
        fun count(db: SQLiteDatabase) = DatabaseUtils.queryNumEntries(db, TABLE_NAME)

        /**
         * Returns uuids of orders in a State.Closed status created strictly before toDate, oldest
         * first, at most limit of them; with limit 100 and 250 such orders, the first call returns
         * the 100 oldest.
         */
        fun fetchClosedOrders(db: SQLiteDatabase, toDate: Date, limit: Int): List<String> {
            val nextActions = State.Closed.nextActions
            val where = "(${nextActions.joinToString(" OR ") { "$COL_NEXT_ACTION = ?" }}) AND $COL_DATE_CREATED < ?"
            val selectionArgs = nextActions.map { it.name } + toDate.time.toString()
            return db.query(
                    TABLE_NAME,
                    arrayOf("uuid"),
                    where,
                    selectionArgs.toTypedArray(),
                    null,
                    null,
                    "$COL_DATE_CREATED ASC",
                    limit.toString()
            ).use {
                val result = mutableListOf<String>()
                while (it.moveToNext()) {
                    result += it.getString(0)
                }
                result
            }
        }

        /**
         * Picks the done order with the lowest _id, the earliest inserted, which need not have the
         * smallest date_created; null when there is none.
         */
        fun getDateOfFirstOrder(db: SQLiteDatabase): Date? {
            return db.query(
                    TABLE_NAME,
                    arrayOf(COL_DATE_CREATED),
                    "$COL_NEXT_ACTION = ?",
                    arrayOf(NextAction.done.name),
                    null,
                    null,
                    "_id ASC",
                    "1"
            ).use {
                if (it.moveToFirst()) {
                    Date(it.getLong(0))
                } else null
            }
        }

        /**
         * Same filter as fetchClosedOrders without a limit, so it counts every row that query
         * could return.
         */
        fun countClosedOrders(db: SQLiteDatabase, toDate: Date): Int {
            val nextActions = State.Closed.nextActions
            val where = "(${nextActions.joinToString(" OR ") { "$COL_NEXT_ACTION = ?" }}) AND $COL_DATE_CREATED < ?"
            val selectionArgs = nextActions.map { it.name } + toDate.time.toString()
            return db.query(TABLE_NAME, arrayOf("COUNT(*)"), where, selectionArgs.toTypedArray(), null, null, null)
                    .use {
                        if (it.moveToFirst()) it.getInt(0) else 0
                    }
        }

        /**
         * Deletes only Orders rows, one placeholder per uuid, and returns the number of rows
         * deleted; an empty list returns 0 without touching the database. Position rows are not
         * removed here.
         */
        @JvmStatic
        fun delete(db: SQLiteDatabase, orderUuids: List<String>): Int {
            return if (orderUuids.isEmpty()) {
                0
            } else {
                db.delete(TABLE_NAME, "uuid IN (${orderUuids.joinToString(",") { "?" }})", orderUuids.toTypedArray())
            }
        }

    }

}
