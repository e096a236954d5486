/*
 * Keeps a set of blocked parent uuids in the BlockedProductParents table and checks one uuid at a
 * time against it. The companion creates the table, adds it when upgrading from any version below
 * 9, swaps the whole contents inside a transaction and lists every row. Each instance maps one row
 * to and from ContentValues.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import ru.lorvabex.helpers.data.BaseEntity
import ru.lorvabex.helpers.data.write

class BlockedGroup : BaseEntity {

    companion object {
        private const val TABLE_NAME = "BlockedProductParents"

        private const val CREATE_TABLE = "CREATE TABLE $TABLE_NAME (" +
                "uuid" + " TEXT NOT NULL UNIQUE PRIMARY KEY" +
                ");"


        private val COLUMNS = arrayOf(
            "uuid"
        )

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        /**
         * For example, an upgrade from 8 creates the table, while from 9 or later it already
         * exists and nothing runs.
         */
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 9) {
                onCreate(db)
            }
        }

        fun import(db: SQLiteDatabase, items: List<BlockedGroup>) {
            db.beginTransaction()
            try {
                db.delete(TABLE_NAME, null, null)
                items.write(db)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        /**
         * Looks up the uuid with a bound parameter and limit 1. A missing row leaves uuid null and
         * yields false.
         */
        fun isBlockedGroup(db: SQLiteDatabase, parentUuid: String): Boolean {
            return db.rawQuery(
                "SELECT * FROM $TABLE_NAME WHERE uuid = ? limit 1",
                arrayOf(parentUuid)
            ).use {
                val uuid = if (it.moveToNext()) it.getString(0) else null
                uuid != null
            }
        }

        /**
         * Runs outside any transaction, unlike import, so the rows are deleted at once by this
         * single statement.
         */
        fun clearTable(db: SQLiteDatabase) {
            db.execSQL("delete from $TABLE_NAME")
        }

        fun select(db: SQLiteDatabase): List<BlockedGroup> {
            return db.query(TABLE_NAME, COLUMNS, null, null, null, null, null).use { cursor ->
                val res =
                    mutableListOf<BlockedGroup>()
                while (cursor.moveToNext()) {
                    res.add(
                        BlockedGroup(
                            cursor
                        )
                    )
                }
                res
            }
        }
    }

    /**
     * Column 0 is the uuid because COLUMNS names only that column.
     */
    constructor(cursor: Cursor) : super(null, cursor.getString(0))

    override val tableName: String
        get() = TABLE_NAME

    override fun toContentValues(): ContentValues {
        return super.toContentValues().apply {
            put("uuid", uuid)
        }
    }

    constructor(uuid: String) : super(null, uuid)
}
