/*
 * Stores order events such as added or removed positions, payments, fiscalization results and
 * cancellations as rows of the SQLite table "Actions", each with the order's uuid and number, an
 * event type, a timestamp, a user name and an optional JSON payload. An Action is built either
 * from an Order when the event happens or from a query cursor whose columns follow COLUMNS, and
 * toContentValues turns it back into a row. toString and getValueText turn the type and payload
 * into display text. The companion object creates and upgrades the table and offers queries by
 * uuid, by order and by date range, plus deletion by order uuids.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.Date
import org.json.JSONObject
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.helpers.data.BaseEntity
import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.formatDecimal

class Action: BaseEntity {
    val orderUuid: String
    val orderNumber: Long
    val type: Type
    val date: Date
    val userName: String
    val value: JSONObject?

    constructor(order: Order, type: Type, userName: String, payload: JSONObject? = null) {
        this.orderUuid = order.uuid
        this.orderNumber = order.getID()
        this.type = type
        this.date = Date()
        this.userName = userName
        this.value = payload
    }

    /**
     * Columns are read by position, so the cursor must come from a query that uses COLUMNS: id and
     * uuid at 0 and 1 go to the base class. Type.valueOf throws IllegalArgumentException if the
     * stored text is not an exact constant name.
     */
    constructor(cursor: Cursor) : super(cursor.getLong(0), cursor.getString(1)) {
        orderUuid = cursor.getString(2)
        orderNumber = cursor.getLong(3)
        type = Type.valueOf(cursor.getString(4))
        date = Date(cursor.getLong(5))
        userName = cursor.getString(6)
        // A NULL column and text that does not parse as JSON both give a null payload.
        // getValueText dereferences the payload with !! for most types, so such a row makes it
        // throw NullPointerException.
        value = if (cursor.isNull(7)) null else try {
            JSONObject(cursor.getString(7))
        } catch (e: Exception) {
            null
        }
    }

    override fun toContentValues(): ContentValues {
        val cv = super.toContentValues()
        cv.put(COL_ORDER_UUID, orderUuid)
        cv.put(COL_ORDER_NUMBER, orderNumber)
        cv.put(COL_TYPE, type.name)
        cv.put(COL_DATE, date.time)
        cv.put(COL_USER_NAME, userName)
        cv.put(COL_VALUE, value.toString())
        return cv
    }

    /**
     * Maps each type to a localized label. divideOrder has no branch here, so it shows the
     * unknown-action label through else.
     */
    fun toString(context: Context): String {
        return when (type) {
            Type.addPosition -> context.getString(R.string.position_added)
            Type.addPositionExternalOrder -> context.getString(R.string.position_added_external_order)
            Type.deletePosition -> context.getString(R.string.position_deleted)
            Type.checkPrinted -> context.getString(R.string.check_printed)
            Type.paid -> context.getString(R.string.paid)
            Type.cancelCheck -> context.getString(R.string.cancel_check)
            Type.cancelPaid -> context.getString(R.string.payback)
            Type.cancelOrder -> context.getString(R.string.order_is_canceled)
            Type.fiscalizationSuccess -> context.getString(R.string.fiscalization_success)
            Type.fiscalizationError -> context.getString(R.string.fiscalization_error)
            Type.fiscalizationOrderReceived -> context.getString(R.string.fiscalization_order_recived)
            Type.confirmExternalOrder -> context.getString(R.string.confirm_external_order)
            Type.distributeDiscount -> context.getString(R.string.distribute_discount)
            Type.setDiscount -> context.getString(R.string.set_discount)
            Type.deleteDiscount -> context.getString(R.string.delete_discount)
            Type.cancelConfirmExternalOrder -> context.getString(R.string.cancel_confirm_order)
            Type.externalOrderAlcoholReceived -> context.getString(R.string.external_order_alcohol_received)
            Type.externalOrderMarkedGoodsReceived -> context.getString(R.string.external_order_marked_goods_received)
            Type.externalOrderItemNotFound -> context.getString(R.string.external_order_item_not_found)
            Type.externalOrderItemNotAllowedProduct -> context.getString(R.string.external_order_item_not_allowed)
            Type.addItemFreePrice -> context.getString(R.string.add_item_free_price)
            Type.transferToDelivery -> context.getString(R.string.order_transfer_to_delivery)
            Type.creditReceiptPrint -> context.getString(R.string.credit_receipt_printed)
            Type.creditReceiptPrintError -> context.getString(R.string.credit_receipt_printed_error)
            Type.creditReceiptRefundPrint -> context.getString(R.string.credit_receipt_refund_printed)
            Type.creditReceiptPrintRefundError -> context.getString(R.string.credit_receipt_refund_printed_error)
            Type.editDecreaseOnly -> context.getString(R.string.edit_decrease_only)
            else -> context.getString(R.string.unknown_action)
        }
    }

    /**
     * The when has no else and covers every Type constant, so a new constant will not compile
     * until it gets a branch here. Each !! branch requires a payload, and JSONObject.getString
     * throws JSONException when the named key is missing.
     */
    fun getValueText(context: Context): String {
        return when(type) {
            Type.addPosition,
            Type.addPositionExternalOrder,
            Type.deletePosition -> {
                // The payload is read back as an OrderPosition, and the text is its quantity
                // formatted to the position's measure precision, then " x " and the product name.
                OrderPosition(value!!).run {
                    "${quantity.formatDecimal(measurePrecision)} x $productName"
                }
            }
            // The external-order and free-price types produce the same position text as the branch
            // above.
            Type.externalOrderAlcoholReceived,
            Type.externalOrderMarkedGoodsReceived,
            Type.externalOrderItemNotFound,
            Type.externalOrderItemNotAllowedProduct,
            Type.addItemFreePrice -> {
                OrderPosition(value!!).run {
                    "${quantity.formatDecimal(measurePrecision)} x $productName"
                }
            }
            Type.cancelOrder -> "Причина: " + value!!.getString("reason")
            // The stored total is text, and toBigDecimal throws NumberFormatException if it is not
            // a number.
            Type.cancelPaid -> value!!.getString("payback_total").toBigDecimal().formatCurrencySymbol()
            // Only this branch allows a missing payload and then gives an empty string. A payload
            // without "paid_total" still throws, because getString fails before the safe calls.
            Type.paid -> value?.getString("paid_total")?.toBigDecimal()?.formatCurrencySymbol()
                ?: ""
            // These types have no detail text, and divideOrder shows nothing even though
            // orderDivide stores a payload for it.
            Type.checkPrinted,
            Type.cancelCheck,
            Type.fiscalizationOrderReceived,
            Type.distributeDiscount,
            Type.deleteDiscount,
            Type.cancelConfirmExternalOrder,
            Type.transferToDelivery,
            Type.divideOrder,
            Type.editDecreaseOnly -> ""
            Type.fiscalizationSuccess -> value!!.getString("receipt_number")
            Type.fiscalizationError -> value!!.getString("error")
            Type.confirmExternalOrder -> "№: " + value!!.getString("number")
            Type.creditReceiptPrint,
            Type.creditReceiptRefundPrint -> value!!.getString("receipt_number")
            Type.creditReceiptPrintError,
            Type.creditReceiptPrintRefundError -> value!!.getString("error")
            Type.setDiscount -> value!!.getString("discount")
        }
    }

    /**
     * Opens the writable database from the ActionsDBHelper instance for this context and passes it
     * to the BaseEntity overload, which does the write.
     */
    fun writeAsync(context: Context) {
        writeAsync(ActionsDBHelper.getInstance(context).writableDatabase)
    }

    override val tableName: String
        get() = TABLE_NAME

    /**
     * Constant names are stored as text in the type column and read back with valueOf, so renaming
     * or removing a constant makes old rows fail to load. selectFilter also names four constants
     * literally in its SQL.
     */
    enum class Type {
        addPosition,
        addPositionExternalOrder,
        deletePosition,
        checkPrinted,
        paid,
        distributeDiscount,
        setDiscount,
        deleteDiscount,
        fiscalizationOrderReceived,
        fiscalizationSuccess,
        fiscalizationError,
        cancelCheck,
        cancelPaid,
        cancelOrder,
        confirmExternalOrder,
        cancelConfirmExternalOrder,
        divideOrder,
        externalOrderAlcoholReceived,
        externalOrderMarkedGoodsReceived,
        externalOrderItemNotFound,
        externalOrderItemNotAllowedProduct,
        addItemFreePrice,
        transferToDelivery,
        editDecreaseOnly,
        creditReceiptPrint,
        creditReceiptPrintError,
        creditReceiptRefundPrint,
        creditReceiptPrintRefundError
    }

    companion object {
        private val TABLE_NAME = "Actions"
        private const val COL_ORDER_UUID = "order_uuid"
        private const val COL_ORDER_NUMBER = "order_number"
        private const val COL_TYPE = "type"
        private const val COL_DATE = "date"
        private const val COL_USER_NAME = "user_name"
        private const val COL_VALUE = "value"
        private const val internalColId = BaseEntity.COL_ID
        private const val internalColUuid = BaseEntity.COL_UUID

        /**
         * The order of these names fixes the cursor indexes that the cursor constructor reads, so
         * the two must change together.
         */
        private val COLUMNS = arrayOf(
                internalColId,
                internalColUuid,
                COL_ORDER_UUID,
                COL_ORDER_NUMBER,
                COL_TYPE,
                COL_DATE,
                COL_USER_NAME,
                COL_VALUE
        )

        /**
         * The value column is the only nullable one, which matches the optional payload. The uuid
         * column is UNIQUE, so select by uuid finds at most one row.
         */
        private val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NAME(" +
                "$internalColId INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "$internalColUuid TEXT NOT NULL UNIQUE, " +
                "$COL_ORDER_UUID TEXT NOT NULL, " +
                "$COL_ORDER_NUMBER INTEGER NOT NULL, " +
                "$COL_TYPE TEXT NOT NULL, " +
                "$COL_DATE INTEGER NOT NULL, " +
                "$COL_USER_NAME TEXT NOT NULL, " +
                "$COL_VALUE TEXT " +
                ");"

        private val INDEX_NAME_ORDER_UUID = "IDX_ORDER_UUID"
        private val CREATE_ORDER_UUID_IDX = "CREATE INDEX IF NOT EXISTS $INDEX_NAME_ORDER_UUID ON $TABLE_NAME ($COL_ORDER_UUID);"

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
            db.execSQL(CREATE_ORDER_UUID_IDX)
        }

        /**
         * Databases older than version 2 have the table but not the order-uuid index. IF NOT
         * EXISTS keeps this statement harmless if the index is already there.
         */
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                db.execSQL(CREATE_ORDER_UUID_IDX)
            }
        }

        /**
         * The action is recorded against the original order. Its payload holds the new order as
         * {"new_order": {"uuid": ..., "id": ...}}.
         */
        fun orderDivide(context: Context, order: Order, newOrder: Order, userName: String)
        {
            val actionId = Type.divideOrder
            val value = JSONObject()
            value.put("new_order", JSONObject().apply {
                this.put("uuid", newOrder.uuid)
                this.put("id", newOrder.id)
            })
            val action = Action(order, actionId, userName, value)
            action.writeAsync(context)
        }

        /**
         * Loads every row, newest first, with no limit.
         */
        fun select(db: SQLiteDatabase): List<Action> {
            val list = mutableListOf<Action>()
            db.query(TABLE_NAME, COLUMNS, null, null, null, null, "$COL_DATE DESC").use {
                while (it.moveToNext())
                    list.add(Action(it))
            }
            return list
        }

        /**
         * Returns the first match, or null when the cursor has no rows. The early return exits
         * from inside use, and use still closes the cursor.
         */
        fun select(db: SQLiteDatabase, uuid: String): Action? {
            val c = db.query(TABLE_NAME, COLUMNS, "$internalColUuid = ?", arrayOf(uuid), null, null, null)
            c.use {
                if (c.moveToNext()) return@select Action(c)
            }
            return null
        }

        @JvmStatic
        fun selectByOrder(db: SQLiteDatabase, orderUuid: String): List<Action> {
            val list = mutableListOf<Action>()
            db.query(TABLE_NAME, COLUMNS, "$COL_ORDER_UUID = ?", arrayOf(orderUuid), null, null, null).use {
                while (it.moveToNext())
                    list.add(Action(it))
            }
            return list
        }

        @JvmStatic
        fun selectFilter(db: SQLiteDatabase, from: Date?, to: Date?, dangerousOnly: Boolean): List<Action> {
            val list = mutableListOf<Action>()
            val where = StringBuilder()
            if(from != null) {
                where.append("$COL_DATE >= ${from.time}")
            }
            if(to != null) {
                // A separator is needed only when the from condition was already written, because
                // it is the only earlier part.
                if(from != null) {
                    where.append(" AND ")
                }
                where.append("$COL_DATE <= ${to.time}")
            }
            // The "dangerous" set is these four type names written into the SQL, so it does not
            // follow changes to the enum.
            if(dangerousOnly) {
                if(where.isNotEmpty()) {
                    where.append(" AND ")
                }
                where.append("$COL_TYPE IN ('deletePosition', 'cancelPaid', 'cancelOrder', 'cancelCheck')")
            }
            db.query(TABLE_NAME, COLUMNS, where.toString(), null, null, null, "$COL_DATE DESC").use {
                while (it.moveToNext())
                    list.add(Action(it))
            }
            return list
        }

        /**
         * Returns the number of rows deleted. An empty list returns 0 without a query, because "IN
         * ()" is not valid SQL. For example, two uuids give "order_uuid IN (?,?)" bound to those
         * uuids.
         */
        fun delete(db: SQLiteDatabase, orderUuids: List<String>) : Int {
            if(orderUuids.isEmpty()) return 0
            val where = "$COL_ORDER_UUID IN (" + orderUuids.joinToString(",") { "?" } + ")"
            return db.delete(TABLE_NAME, where, orderUuids.toTypedArray())
        }
    }
}
