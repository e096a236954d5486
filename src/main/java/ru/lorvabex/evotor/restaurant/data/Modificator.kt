/*
 * Holds modificators, each with a name, a write-off flag, an optional product uuid, an optional
 * price and an editable flag, and keeps them in the modis table. Rows are read back through the
 * cursor constructor in COLUMNS order and written through toContentValues. insert and import both
 * clear the table and write the whole set in one transaction. findModificators joins
 * ProductModificatorBinding to pick the modificators for one product and its parents, or only
 * those bound to all products. getProduct loads the linked inventory product lazily and caches it.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import androidx.core.database.sqlite.transaction
import com.google.gson.annotations.SerializedName
import ru.evotor.framework.inventory.InventoryApi
import ru.evotor.framework.inventory.ProductItem
import ru.lorvabex.helpers.data.BaseEntity
import ru.lorvabex.helpers.toCents
import java.math.BigDecimal

class Modificator : BaseEntity {
    val name: String

    @SerializedName("writeoff")
    val isWriteoff: Boolean

    @SerializedName("product_uuid")
    val productUuid: String?

    val price: BigDecimal?

    @SerializedName("editable")
    val isEditable: Boolean

    @Transient
    protected var product: ProductItem.Product? = null

    /**
     * Column order must match COLUMNS: _id, uuid, name, writeoff, product_uuid, price, editable.
     * The find queries select the same list with an m. prefix, so this constructor also reads
     * their rows.
     */
    constructor(cursor: Cursor) : super(cursor.getLong(0), cursor.getString(1)) {
        name = cursor.getString(2)
        // Flags are stored as integers, and any nonzero value reads as true.
        isWriteoff = cursor.getInt(3) != 0
        productUuid = if (!cursor.isNull(4)) cursor.getString(4) else null
        // price is stored in cents
        price = if (!cursor.isNull(5)) BigDecimal.valueOf(cursor.getLong(5), 2) else null
        isEditable = cursor.getInt(6) != 0
    }

    /**
     * Returns null for modificators that are not write-offs. Only a found ProductItem.Product is
     * cached. A missing item or another ProductItem type is not cached, so each later call queries
     * InventoryApi again.
     */
    fun getProduct(context: Context): ProductItem.Product? {
        if (!isWriteoff) {
            return null
        } else if (product != null) {
            return product
        } else if (productUuid != null) {
            val productItem = InventoryApi.getProductByUuid(context, productUuid)
            if (productItem is ProductItem.Product) {
                product = productItem
                return product
            }
        }
        return null
    }

    override fun toContentValues(): ContentValues {
        return super.toContentValues().apply {
            put(COL_NAME, name)
            put(COL_WRITEOFF, isWriteoff)
            put(COL_PRODUCT_UUID, productUuid)
            // Converted to cents to match the read path. For example, 1250 is read back as
            // BigDecimal.valueOf(1250, 2), which is 12.50.
            put(COL_PRICE, price?.toCents())
            put(COL_EDITABLE, isEditable)
        }
    }

    override val tableName: String get() = TABLE_NAME

    companion object {
        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only an upgrade from version 1 creates the table. IF NOT EXISTS keeps a repeated
            // create harmless.
            if (oldVersion == 1) {
                onCreate(db)
            }
        }

        protected const val TABLE_NAME = "modis"
        private const val COL_NAME = "name"
        private const val COL_WRITEOFF = "writeoff"
        private const val COL_PRODUCT_UUID = "product_uuid"
        private const val COL_PRICE = "price"
        private const val COL_EDITABLE = "editable"

        private val COLUMNS = arrayOf(
            BaseColumns._ID, "uuid", COL_NAME, COL_WRITEOFF,
            COL_PRODUCT_UUID, COL_PRICE, COL_EDITABLE
        )

        /**
         * The status column is missing from COLUMNS, so cursor rows never read it, and new rows
         * get 1 unless their values set it.
         */
        private val CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS $TABLE_NAME(" +
                "${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "uuid TEXT NOT NULL UNIQUE, " +
                "status INTEGER DEFAULT 1 NOT NULL, " +
                "$COL_NAME TEXT NOT NULL, " +
                "$COL_WRITEOFF INTEGER NOT NULL, " +
                "$COL_PRODUCT_UUID TEXT, " +
                "$COL_PRICE INTEGER, " +
                "$COL_EDITABLE INTEGER NOT NULL " +
            ");"

        @JvmStatic
        fun select(db: SQLiteDatabase): Array<Modificator> {
            val result = mutableListOf<Modificator>()
            // Results are sorted by name.
            db.query(TABLE_NAME, COLUMNS, null, null, null, null, COL_NAME).use {
                while (it.moveToNext()) {
                    result.add(Modificator(it))
                }
            }
            return result.toTypedArray()
        }

        fun insert(db: SQLiteDatabase, data: Array<Modificator>) {
            // The table is emptied and refilled inside one transaction, so a failed write leaves
            // the previous rows in place.
            db.transaction {
                delete(TABLE_NAME, null, null)
                for (modificator in data) {
                    modificator.write(db)
                }
            }
        }

        fun import(db: SQLiteDatabase, items: List<Modificator>) {
            db.transaction {
                delete(TABLE_NAME, null, null)
                for (modificator in items) {
                    // Unlike insert, each write here passes force = true.
                    modificator.write(db, force = true)
                }
            }
        }

        fun findModificators(
            db: SQLiteDatabase, productUUID: String?, parentUUIDs: Array<String>
        ): Array<Modificator> {
            // A null productUUID ignores parentUUIDs and returns only modificators bound to all
            // products.
            if (productUUID != null) {
                return findModificatorsForProduct(db, productUUID, parentUUIDs)
            } else {
                return findModifcatorForAllProducts(db)
            }
        }

        private fun findModificatorsForProduct(
            db: SQLiteDatabase, productUUID: String, parentUUIDs: Array<String>
        ): Array<Modificator> {
            val result = mutableListOf<Modificator>()
            // The product uuid comes first, then the parent uuids, and each becomes one
            // placeholder. For example, product P with parents G1 and G2 gives IN (?,?,?) bound to
            // P, G1 and G2. A binding with a NULL product_uuid matches every product. GROUP BY
            // collapses a modificator with several bindings into one row, ordered by its smallest
            // binding position and then by name.
            val params = (listOf(productUUID) + parentUUIDs).toTypedArray()
            val sql = """
                |SELECT ${COLUMNS.joinToString(transform = { "m.$it" })}
                |FROM $TABLE_NAME as m
                |JOIN ProductModificatorBinding as b ON b.modificator_uuid = m.uuid
                |WHERE b.$COL_PRODUCT_UUID IS NULL
                |   OR b.$COL_PRODUCT_UUID IN (${params.joinToString(",", transform = { "?" })})
                |GROUP BY m.uuid
                |ORDER BY MIN(b.position), m.$COL_NAME
            """.trimMargin()
            db.rawQuery(sql, params).use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(Modificator(cursor))
                }
            }
            return result.toTypedArray()
        }

        /**
         * Because the join is inner, a modificator with no binding row never appears here or in
         * the product query.
         */
        private fun findModifcatorForAllProducts(db: SQLiteDatabase): Array<Modificator> {
            val result = mutableListOf<Modificator>()
            val sql = """
                |SELECT ${COLUMNS.joinToString(transform = { "m.$it" })} 
                |FROM $TABLE_NAME as m
                |JOIN ProductModificatorBinding as b ON b.modificator_uuid = m.uuid
                |WHERE b.$COL_PRODUCT_UUID IS NULL
                |GROUP BY m.uuid
                |ORDER BY MIN(b.position), m.$COL_NAME
            """.trimMargin()
            db.rawQuery(sql, emptyArray<String>()).use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(Modificator(cursor))
                }
            }
            return result.toTypedArray()
        }
    }
}
