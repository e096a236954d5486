/*
 * Maps the link between a modificator and an optional product, along with its position, to rows of
 * a SQLite table and back. Rows are read by column index, so the cursor constructor depends on the
 * order of COLUMNS that select queries. toContentValues writes the same fields for inserts. import
 * swaps the whole table's contents at once. onCreate and onUpgrade keep the schema current.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import ru.lorvabex.helpers.data.BaseEntity
import ru.lorvabex.helpers.data.write

class ProductModificatorBinding : BaseEntity {
    val modificatorUuid: String
    val productUuid: String?
    val position: Int

    /**
     * A null productUuid is allowed because the product column is the only nullable one.
     */
    constructor(productUuid: String?, modificatorUuid: String, position: Int = 0) {
        this.productUuid = productUuid
        this.modificatorUuid = modificatorUuid
        this.position = position
    }

    /**
     * Indexes follow COLUMNS: 0 uuid, 1 modificator, 2 product, 3 position. The base gets a null
     * id because this table has no _id column.
     */
    constructor(cursor: Cursor) : super(null, cursor.getString(0)) {
        modificatorUuid = cursor.getString(1)
        productUuid = cursor.getString(2)
        position = cursor.getInt(3)
    }

    override fun toContentValues(): ContentValues {
        return super.toContentValues().apply {
            // Any _id entry from the base is dropped, because this table is keyed on uuid alone
            // and has no _id column.
            remove("_id")
            put(COL_MODIFICATOR_UUID, modificatorUuid)
            put(COL_PRODUCT_UUID, productUuid)
            put(COL_POSITION, position)
        }
    }

    override val tableName: String
        get() = TABLE_NAME

    companion object {
        const val TABLE_NAME = "ProductModificatorBinding"

        const val COL_MODIFICATOR_UUID = "modificator_uuid"
        const val COL_PRODUCT_UUID = "product_uuid"
        const val COL_POSITION = "position"

        private val COLUMNS = arrayOf("uuid", COL_MODIFICATOR_UUID, COL_PRODUCT_UUID, COL_POSITION)

        private val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NAME(" +
        "uuid TEXT NOT NULL PRIMARY KEY, " +
        "$COL_MODIFICATOR_UUID TEXT NOT NULL, " +
        "$COL_PRODUCT_UUID TEXT, " +
        "$COL_POSITION INTEGER NOT NULL DEFAULT 0" +
        ");"

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Databases older than version 20 have no table yet, so it is created with the current
            // schema, position included, and the ALTER is skipped. For example, 19 only creates
            // the table, while 21 only adds position.
            if (oldVersion < 20) {
                onCreate(db)
                return
            }

            if (oldVersion < 23) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_POSITION INTEGER NOT NULL DEFAULT 0;")
            }
        }

        fun import(db: SQLiteDatabase, items: List<ProductModificatorBinding>) {
            // The delete and the write share one transaction, so a failure part way through rolls
            // back and the old rows stay.
            db.beginTransaction()
            try {
                db.delete(TABLE_NAME, null, null)
                items.write(db)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        fun select(db: SQLiteDatabase): List<ProductModificatorBinding> {
            val items = mutableListOf<ProductModificatorBinding>()
            // No ORDER BY is given, so rows come back in SQLite's order and position is not
            // applied here.
            db.query(TABLE_NAME, COLUMNS, null, null, null, null, null).use {
                while (it.moveToNext()) {
                    items.add(ProductModificatorBinding(it))
                }
            }
            return items
        }
    }
}
