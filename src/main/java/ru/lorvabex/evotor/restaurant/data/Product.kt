/*
 * Maps catalogue items from the Evotor inventory API to rows of a local SQLite table and back, so
 * the catalogue can be browsed and searched offline. Items arrive as ProductItem and are written
 * by import, which replaces the whole table. The query methods read rows in COLUMNS order, and the
 * Cursor constructor relies on that order by index. The full source item is kept as JSON so it can
 * be rebuilt. Catalogue ordering reads group positions from the ProductDetails table.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.core.database.sqlite.transaction
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import ru.evotor.framework.inventory.ProductItem
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.helpers.toCents
import ru.lorvabex.helpers.data.BaseEntity
import ru.lorvabex.helpers.data.getBoolean
import ru.lorvabex.helpers.data.write

class Product : BaseEntity {

    val isGroup: Boolean
    val parentUuid: String?
    val name: String
    val code: String?
    val price: BigDecimal?
    val source: ProductItem

    constructor(product: ProductItem) : super(null, product.uuid) {
        this.isGroup = product is ProductItem.ProductGroup
        this.parentUuid = product.parentUuid
        this.name = product.name
        this.code = product.code
        // Only plain products carry a price, so groups always get a null price.
        this.price = (product as? ProductItem.Product)?.price
        this.source = product
    }

    /**
     * Column indices 0 to 6 follow COLUMNS, so any change to COLUMNS must also change these reads.
     */
    constructor(cursor: Cursor) : super(-1L, cursor.getString(0)) {
        this.isGroup = cursor.getBoolean(1)
        this.parentUuid = if (!cursor.isNull(2)) cursor.getString(2) else null
        this.name = cursor.getString(3)
        this.code = if (!cursor.isNull(4)) cursor.getString(4) else null
        // the price is stored in cents
        val cents = if (!cursor.isNull(5)) cursor.getLong(5) else null
        // Cents become a two-decimal amount, for example 1250 becomes 12.50, and a NULL column
        // stays null.
        this.price = cents?.let { BigDecimal.valueOf(it, 2) }
        // Rebuilds the item from the JSON written by toContentValues, using the same GSON
        // instance.
        this.source = ServerAPI.GSON.fromJson(cursor.getString(6), object : TypeToken<ProductItem>() {}.type)
    }

    override fun toContentValues(): ContentValues {
        val cv = super.toContentValues()
        with(cv) {
            put(COL_IS_GROUP, isGroup)
            put(COL_PARENT_UUID, parentUuid)
            put(COL_NAME, name)
            put(COL_CODE, code)
            // The price is stored as whole cents in an INTEGER column, and a null price is written
            // as NULL.
            put(COL_PRICE, price?.toCents())
            put(COL_SOURCE, ServerAPI.GSON.toJson(source))
        }
        return cv
    }

    override val tableName: String get() = TABLE_NAME

    companion object {

        private const val TABLE_NAME = "Products"

        private const val COL_IS_GROUP = "isGroup"
        private const val COL_PARENT_UUID = "parent_uuid"
        private const val COL_NAME = "name"
        private const val COL_CODE = "code"
        private const val COL_PRICE = "price"
        private const val COL_SOURCE = "source"

        /**
         * The uuid column is the primary key, and name and source may not be NULL.
         */
        private const val CREATE_TABLE = "CREATE TABLE $TABLE_NAME (uuid TEXT NOT NULL PRIMARY KEY, $COL_IS_GROUP INTEGER DEFAULT 0, $COL_PARENT_UUID TEXT, $COL_NAME TEXT NOT NULL, $COL_CODE TEXT, $COL_PRICE INTEGER, $COL_SOURCE TEXT NOT NULL);"

        private val COLUMNS = arrayOf("uuid", COL_IS_GROUP, COL_PARENT_UUID, COL_NAME, COL_CODE, COL_PRICE, COL_SOURCE)

        // groups are ordered by their position stored in ProductDetails
        private const val GROUP_POSITION = "COALESCE((SELECT ${ProductDetails.COL_POSITION} FROM ${ProductDetails.TABLE_NAME} p WHERE p.uuid = $TABLE_NAME.uuid), 0)"
        /**
         * Groups come first because isGroup 1 sorts above 0 under DESC. Groups are then sorted by
         * their ProductDetails position, and a group with no details row counts as 0. Products all
         * get 0 from the CASE, so they fall through to sorting by name, as do groups with equal
         * positions.
         */
        private const val CATALOG_ORDER_BY = "$COL_IS_GROUP DESC, CASE WHEN $COL_IS_GROUP = 1 THEN $GROUP_POSITION ELSE 0 END, $COL_NAME"
        /**
         * Same group-first split as the catalogue, but with no position lookup.
         */
        private const val SEARCH_ORDER_BY = "$COL_IS_GROUP DESC, $COL_NAME"

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        /**
         * The table is created only when upgrading from a version below 5, since later versions
         * already have it.
         */
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 5) {
                onCreate(db)
            }
        }

        /**
         * The delete and the writes share one transaction, so an exception rolls back and the
         * previous catalogue stays in place.
         */
        fun import(db: SQLiteDatabase, items: List<Product>) {
            db.transaction {
                delete(TABLE_NAME, null, null)
                items.write(db)
            }
        }

        /**
         * A null parent selects the root level with IS NULL, because "= ?" never matches NULL in
         * SQL.
         */
        fun select(db: SQLiteDatabase, parentUuid: String?): List<Product> {
            return db.query(TABLE_NAME, COLUMNS,
                    if (parentUuid != null) "$COL_PARENT_UUID = ?" else "$COL_PARENT_UUID IS NULL",
                    if (parentUuid != null) arrayOf(parentUuid) else arrayOf<String>(),
                    null, null, CATALOG_ORDER_BY).use { cursor ->
                mutableListOf<Product>().apply {
                    while (cursor.moveToNext()) {
                        add(Product(cursor))
                    }
                }
            }
        }

        /**
         * Matches any part of the name, or the code exactly. SQLite's LIKE ignores case only for
         * ASCII letters.
         */
        fun search(db: SQLiteDatabase, query: String): List<Product> {
            return db.query(TABLE_NAME, COLUMNS,
                    "$COL_NAME LIKE ? OR $COL_CODE = ?", arrayOf("%$query%", query),
                    null, null, SEARCH_ORDER_BY).use { cursor ->
                mutableListOf<Product>().apply {
                    while (cursor.moveToNext()) {
                        add(Product(cursor))
                    }
                }
            }
        }

        /**
         * Since uuid is the primary key, at most one row can match.
         */
        fun selectByUuid(db: SQLiteDatabase, uuid: String): Product? {
            return db.query(TABLE_NAME, COLUMNS,
                    "uuid = ?", arrayOf(uuid),
                    null, null, null).use { cursor ->
                if (cursor.moveToFirst()) {
                    Product(cursor)
                } else {
                    null
                }
            }
        }

        /**
         * An empty set returns without querying. Otherwise one placeholder is built per uuid, so
         * three uuids give "?,?,?". The result order is not specified.
         */
        fun selectByUuids(db: SQLiteDatabase, uuids: Set<String>): List<Product> {
            if (uuids.isEmpty()) return emptyList()

            val args = uuids.joinToString(",") { "?" }
            return db.query(TABLE_NAME, COLUMNS,
                    "uuid IN (${args})", uuids.toTypedArray(),
                    null, null, null).use { cursor ->
                mutableListOf<Product>().apply {
                    while (cursor.moveToNext()) {
                        add(Product(cursor))
                    }
                }
            }
        }

        /**
         * Returns every row, groups first, then by name.
         */
        fun selectAll(db: SQLiteDatabase): List<Product> {
            return db.query(TABLE_NAME, COLUMNS,
                    null, null,
                    null, null, SEARCH_ORDER_BY).use { cursor ->
                mutableListOf<Product>().apply {
                    while (cursor.moveToNext()) {
                        add(Product(cursor))
                    }
                }
            }
        }

    }
}
