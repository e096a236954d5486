/*
 * Stores extra per-product data (image URL, an unavailable flag and a display position) in a
 * SQLite table keyed by product uuid. import replaces all rows, while updatePositions changes only
 * the position of rows that already exist. TABLE_NAME and COL_POSITION are public because the
 * catalogue ordering in Product reads the position through a subquery. Schema upgrades add columns
 * step by step, depending on the old version.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.core.database.sqlite.transaction
import com.google.gson.annotations.SerializedName
import ru.lorvabex.helpers.data.BaseEntity
import ru.lorvabex.helpers.data.getBoolean
import ru.lorvabex.helpers.data.write

/**
 * The SerializedName annotations name the JSON keys Gson uses when it builds these objects.
 */
class ProductDetails(
        productUuid: String,
        @SerializedName("image_url") val imageUrl: String?,
        @SerializedName("isUnavailable") val isUnavailable: Boolean,
        @SerializedName("position") val position: Int = 0
) : BaseEntity(null, productUuid) {

    /**
     * The indices follow COLUMNS: uuid, image URL, unavailable flag, position.
     */
    constructor(cursor: Cursor) : this(
            cursor.getString(0),
            cursor.getString(1),
            cursor.getBoolean(2),
            cursor.getInt(3)
    )

    override fun toContentValues(): ContentValues {
        val cv = super.toContentValues()
        with(cv) {
            // The uuid is written explicitly under the same column name that the queries filter
            // on.
            put("uuid", uuid)
            put(COL_IMAGE_URL, imageUrl?.replace("https", "http"))
            put(COL_IS_UNAVAILABLE, isUnavailable)
            put(COL_POSITION, position)
        }
        return cv
    }

    override val tableName: String get() = TABLE_NAME

    companion object {

        /**
         * Renaming this or COL_POSITION changes the SQL that Product's catalogue ordering builds
         * from them.
         */
        const val TABLE_NAME = "ProductPictures"

        private const val COL_IMAGE_URL = "image_url"
        private const val COL_IS_UNAVAILABLE = "isUnavailable"
        const val COL_POSITION = "position"

        private const val CREATE_TABLE = "CREATE TABLE $TABLE_NAME (uuid TEXT NOT NULL PRIMARY KEY, $COL_IMAGE_URL TEXT, $COL_IS_UNAVAILABLE TEXT, $COL_POSITION INTEGER NOT NULL DEFAULT 0);"

        private val COLUMNS = arrayOf("uuid", COL_IMAGE_URL, COL_IS_UNAVAILABLE, COL_POSITION)

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        /**
         * Below version 7 the table is created whole and the method returns, since CREATE_TABLE
         * already has every column. Otherwise columns are added as needed: upgrading from 8 adds
         * both columns, and upgrading from 20 adds only position.
         */
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 7) {
                onCreate(db)
                return
            }

            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_IS_UNAVAILABLE INTEGER NOT NULL DEFAULT 0;")
            }

            if (oldVersion < 23) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_POSITION INTEGER NOT NULL DEFAULT 0;")
            }
        }

        /**
         * The delete and the writes share one transaction, so a failure keeps the previous rows.
         */
        fun import(db: SQLiteDatabase, items: List<ProductDetails>) {
            db.transaction {
                delete(TABLE_NAME, null, null)
                items.write(db)
            }
        }

        /**
         * Each uuid is updated on its own row. A uuid with no row changes nothing, because no row
         * is inserted.
         */
        fun updatePositions(db: SQLiteDatabase, positions: Map<String, Int>) {
            if (positions.isEmpty()) return

            db.transaction {
                positions.forEach { (uuid, position) ->
                    val cv = ContentValues().also {
                        it.put(COL_POSITION, position)
                    }
                    update(TABLE_NAME, cv, "uuid = ?", arrayOf(uuid))
                }
            }
        }

        /**
         * Returns the first matching row, or null when none matches.
         */
        fun get(db: SQLiteDatabase, uuid: String): ProductDetails? {
            return db.query(TABLE_NAME, COLUMNS,
                    "uuid = ?", arrayOf(uuid),
                    null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    return ProductDetails(cursor)
                }
                return null
            }
        }

        /**
         * No ORDER BY is given, so the row order is not specified.
         */
        fun select(db: SQLiteDatabase): List<ProductDetails> {
            return db.query(TABLE_NAME, COLUMNS,
                    null, null,
                    null, null, null).use { cursor ->
                mutableListOf<ProductDetails>().apply {
                    while (cursor.moveToNext()) {
                        add(ProductDetails(cursor))
                    }
                }
            }
        }

    }
}
