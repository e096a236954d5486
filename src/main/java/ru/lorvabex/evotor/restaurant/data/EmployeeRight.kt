/*
 * Stores pairs of employee uuid and right name in an SQLite table and answers which employees hold
 * a given right. Entities come from a cursor or from a uuid and right, and are saved as
 * ContentValues built in toContentValues. import replaces the whole table in one transaction.
 * onCreate or onUpgrade must have created the table before any query runs.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.core.database.sqlite.transaction
import com.google.gson.annotations.SerializedName
import ru.lorvabex.helpers.data.BaseEntity
import ru.lorvabex.helpers.data.write

class EmployeeRight : BaseEntity {
    /**
     * Gson maps mobile_payment to "mobile.payment", but the database stores the enum name, such as
     * "mobile_payment". Reading a stored value that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    enum class Right {mobile, voice, @SerializedName("mobile.payment") mobile_payment}

    val rights: Right

    /**
     * The cursor must return uuid in column 0 and the right in column 1, the order of COLUMNS.
     */
    constructor(cursor: Cursor): super(null, cursor.getString(0)) {
        rights = Right.valueOf(cursor.getString(1))
    }

    constructor(uuid: String, right: Right): super(null, uuid) {
        this.rights = right
    }

    override fun toContentValues(): ContentValues {
        return super.toContentValues().apply {
            put("uuid", uuid)
            put(COL_RIGHT, rights.name)
        }
    }

    override val tableName: String get() = TABLE_NAME

    companion object {
        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // The table appears at version 7, so only databases older than that need it created.
            // CREATE_TABLE has no IF NOT EXISTS, so calling this when the table already exists
            // would throw.
            if (oldVersion < 7) {
                onCreate(db)
            }
        }

        fun import(db: SQLiteDatabase, items: List<EmployeeRight>) {
            // The delete and the writes share one transaction, so if any write throws, nothing is
            // committed and the old rows stay.
            db.transaction {
                delete(TABLE_NAME, null, null)
                items.write(db)
            }
        }


        /**
         * Returns the uuid of each employee holding the right, and an empty list when no employee
         * does.
         */
        fun select(db: SQLiteDatabase, right: Right): List<String> {
            val result: MutableList<String> = mutableListOf()
            db.rawQuery("SELECT DISTINCT uuid FROM $TABLE_NAME WHERE $COL_RIGHT = ?",
                arrayOf(right.name)).use {
                while (it.moveToNext()) {
                    result.add(it.getString(0))
                }
            }
            return result
        }

        fun select(db: SQLiteDatabase): List<EmployeeRight> {
            return db.query(
                TABLE_NAME, COLUMNS, null, null, null, null, null
            ).use {
                val result = mutableListOf<EmployeeRight>()
                while (it.moveToNext()) {
                    result.add(EmployeeRight(it))
                }
                result
            }
        }

        fun haveRight(db: SQLiteDatabase, userUuid: String, right: Right): Boolean {
            return db.query(
                TABLE_NAME,
                COLUMNS,
                "uuid = ? AND $COL_RIGHT = ?",
                arrayOf(userUuid, right.name),
                null, null, null
            ).use {
                // True if at least one row matches; on an empty cursor moveToNext returns false.
                it.moveToNext()
            }
        }

        private const val TABLE_NAME = "EmployeeRights"
        private val COLUMNS = arrayOf("uuid", COL_RIGHT)

        private const val COL_RIGHT = "rights"

        /**
         * The composite primary key allows each uuid and right pair at most once.
         */
        private const val CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME (uuid TEXT NOT NULL, $COL_RIGHT TEXT, PRIMARY KEY (uuid, $COL_RIGHT));"
    }
}
