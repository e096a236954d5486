/*
 * Keeps a queue of receipt uuids, each with a numeric period, in the receiptsQueue table. Rows are
 * written through BaseEntity.write, read back ordered by period and removed in batches by uuid.
 * CacheDatabase calls onCreate and onUpgrade to manage the schema.
 */
package ru.lorvabex.evotorhelpers.cache

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import ru.lorvabex.helpers.data.BaseEntity

internal class ReceiptQueue(uuid: String, val period: Long) : BaseEntity(null, uuid) {

    companion object {

        private const val TABLE_NAME = "receiptsQueue"

        private const val CREATE_TABLE = "CREATE TABLE $TABLE_NAME (" +
                "uuid TEXT NOT NULL PRIMARY KEY, " +
                "period INTEGER NOT NULL" +
                ");"

        private const val COL_PERIOD = "period"

        /**
         * Returns the uuids in ascending period order. An empty table gives an empty list, and use
         * closes the cursor even if reading fails.
         */
        fun select(db: SQLiteDatabase): List<String> {
            db.query(TABLE_NAME, arrayOf("uuid"), null, null, null, null, COL_PERIOD).use { cursor ->
                val uuids = mutableListOf<String>()
                while (cursor.moveToNext()) {
                    uuids.add(cursor.getString(0))
                }
                return uuids
            }
        }

        fun delete(db: SQLiteDatabase, uuids: List<String>) {
            if (uuids.isEmpty()) return
            // Builds one placeholder per uuid and binds the uuids as arguments, so two uuids give
            // "uuid IN (?, ?)".
            val where = "uuid IN ${uuids.joinToString(prefix = "(", postfix = ")") { "?" }}"
            db.delete(TABLE_NAME, where, uuids.toTypedArray())
        }

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }

    }

    override fun toContentValues(): ContentValues {
        val values = super.toContentValues()
        values.put(COL_PERIOD, period)
        return values
    }

    override fun write(db: SQLiteDatabase, conflictAlgorithm: Int, updateExisted: Boolean) {
        // Whatever conflict algorithm the caller passes is replaced by CONFLICT_IGNORE before the
        // base write runs.
        super.write(db, SQLiteDatabase.CONFLICT_IGNORE, updateExisted)
    }

    override val tableName: String get() = TABLE_NAME

}
