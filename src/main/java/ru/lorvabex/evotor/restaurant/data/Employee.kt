/*
 * Stores each employee's uuid and netmonet code in the Employees table, which is created on new
 * installs and on upgrades from versions below 17. import replaces all rows in one transaction,
 * and getNetMonetCode reads one code by uuid. Each instance converts between a cursor row or
 * constructor arguments and ContentValues.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import ru.lorvabex.helpers.data.BaseEntity
import ru.lorvabex.helpers.data.write

class Employee : BaseEntity {

    companion object {
        private const val TABLE_NAME = "Employees"

        private const val COL_NETMONET_CODE = "netmonet_code"

        private const val CREATE_TABLE = "CREATE TABLE $TABLE_NAME (" +
                "uuid" + " TEXT NOT NULL UNIQUE PRIMARY KEY, " +
                "$COL_NETMONET_CODE TEXT " +
                ");"


        private val COLUMNS =
            arrayOf(
                "uuid",
                COL_NETMONET_CODE
            )

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 17) {
                onCreate(db)
            }
        }

        /**
         * If writing fails, the transaction is never marked successful, so the delete is undone
         * and the old employees remain.
         */
        fun import(db: SQLiteDatabase, items: List<Employee>) {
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
         * Returns null both when no employee has this uuid and when the stored code is null, so
         * callers cannot tell the two apart.
         */
        fun getNetMonetCode(db: SQLiteDatabase, uuid: String): String? {
            return db.rawQuery(
                "SELECT $COL_NETMONET_CODE FROM $TABLE_NAME WHERE uuid = ? limit 1",
                arrayOf(uuid)
            ).use {
                if (it.moveToNext()) it.getString(0) else null
            }
        }
    }

    val netMonetCode: String?

    constructor(cursor: Cursor) : super(null, cursor.getString(0)) {
        // Column 1 is the code because COLUMNS lists uuid first and netmonet_code second, and a
        // different order would swap them.
        netMonetCode = cursor.getString(1)
    }

    override val tableName: String
        get() = TABLE_NAME

    override fun toContentValues(): ContentValues {
        return super.toContentValues().apply {
            put("uuid", uuid)
            put(COL_NETMONET_CODE, netMonetCode)
        }
    }

    constructor(uuid: String, netMonetCode: String?) : super(null, uuid) {
        this.netMonetCode = netMonetCode
    }
}
