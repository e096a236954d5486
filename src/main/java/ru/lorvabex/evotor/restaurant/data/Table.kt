/*
 * Stores restaurant tables, each with a number, an optional name and an active or hidden state, in
 * SQLite. Instances are built from cursors by column index in COLUMNS order and written back
 * through toContentValues. The companion object creates and migrates the schema, and on one build
 * variant it seeds ten tables. It also offers queries, plus two import modes: import replaces
 * every row, while importFromRequest merges by uuid and hides any removed table that cannot be
 * deleted.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import java.util.UUID

import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.helpers.data.BaseEntity

class Table : BaseEntity {
    var number: Int = 0
    var name: String? = null
    var state: State = State.active

    /**
     * Resolves the display label for the state from string resources, using the given context.
     */
    fun getStateText(context: Context): String = context.run {
        when (state) {
            State.active -> getString(R.string.active)
            State.hidden -> getString(R.string.hidden)
            else -> getString(R.string.unknown)
        }
    }

    constructor() : super() {
        state = State.active
    }

    /**
     * The !! throws NullPointerException when uuid is null.
     */
    constructor(id: Long, uuid: String?) : super(id, uuid!!)

    /**
     * Indexes follow COLUMNS: 0 _id, 1 uuid, 2 number, 3 name, 4 state.
     */
    constructor(cursor: Cursor) : super(cursor.getLong(0), cursor.getString(1)) {
        number = cursor.getInt(2)
        name = cursor.getString(3)
        // valueOf throws IllegalArgumentException unless the stored text is exactly "active" or
        // "hidden".
        state = State.valueOf(cursor.getString(4))
    }

    constructor(number: Int) : super() {
        this.number = number
        state = State.active
    }

    override fun toContentValues(): ContentValues {
        return super.toContentValues().apply {
            put(COL_NUMBER, number)
            put(COL_NAME, name)
            put(COL_STATE, state.name)
        }
    }

    override fun toString(): String {
        // A table without a name is shown by its number, so number 3 displays as "Стол №3".
        return name ?: "Стол №$number"
    }

    override val tableName: String
        get() = TABLE_NAME

    enum class State {
        active, hidden
    }

    companion object {
        const val TABLE_NAME = "Tables"

        private const val COL_NUMBER = "number"
        private const val COL_NAME = "name"
        private const val COL_STATE = "state"

        private val COLUMNS = arrayOf("_id", "uuid", COL_NUMBER, COL_NAME, COL_STATE)

        private val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NAME(" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
        "uuid TEXT NOT NULL UNIQUE, " +
        "$COL_NUMBER INTEGER NOT NULL, " +
        "$COL_NAME TEXT, " +
        "$COL_STATE TEXT NOT NULL DEFAULT ${State.active.name}" +
        ");"

        @JvmStatic
        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)

            // Seeding happens only in onCreate, so upgraded databases never receive the default
            // tables.
            if (SettingsHelper.isEvotorVersion()) {
                addRange(db, 1, 10)
            }
        }

        @JvmStatic
        @Suppress("SameParameterValue")
        private fun addRange(db: SQLiteDatabase, fromNumber: Int, count: Int) {
            // One ContentValues is reused for every row. State is set once, while uuid and number
            // are overwritten on each pass. With fromNumber 1 and count 10, this inserts numbers 1
            // through 10, each with a fresh uuid.
            with(ContentValues()) {
                put(COL_STATE, Table.State.active.name)
                for (i in fromNumber until (fromNumber + count)) {
                    put("uuid", UUID.randomUUID().toString())
                    put(COL_NUMBER, i)
                    db.insert(TABLE_NAME, null, this)
                }
            }
        }

        @JvmStatic
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // For databases before version 7, the table is rebuilt under the current CREATE_TABLE.
            // Existing rows are copied with their _id and uuid unchanged, and then the temporary
            // copy is dropped.
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE $TABLE_NAME RENAME TO Table_v6;")
                db.execSQL(CREATE_TABLE)
                db.execSQL("INSERT INTO $TABLE_NAME "
                    + " ( _id, uuid, $COL_NUMBER, $COL_NAME, $COL_STATE)"
                    + " SELECT _id, uuid, $COL_NUMBER, $COL_NAME, $COL_STATE"
                    + " FROM Table_v6;")
                db.execSQL("DROP TABLE IF EXISTS Table_v6;")
            }
        }

        fun getCount(db: SQLiteDatabase): Long {
            // Counts only active tables, so hidden ones are not included.
            return DatabaseUtils.queryNumEntries(db, TABLE_NAME, "$COL_STATE = ?", arrayOf(State.active.name))
        }

        @JvmStatic
        fun select(db: SQLiteDatabase): List<Table> {
            val tables = mutableListOf<Table>()
            // Returns every table, hidden ones included, ordered by number.
            db.query(TABLE_NAME, COLUMNS, null, null, null, null, COL_NUMBER).use {
                while (it.moveToNext()) {
                    tables.add(Table(it))
                }
            }
            return tables
        }

        @JvmStatic
        fun selectActive(db: SQLiteDatabase, tableUuid: String? = null): List<Table> {
            val tables = mutableListOf<Table>()
            db.query(
                TABLE_NAME,
                COLUMNS,
                if (tableUuid == null)
                    "$COL_STATE = ? "
                else
                    "$COL_STATE = ? OR uuid = ?",
                if (tableUuid == null)
                    arrayOf(State.active.name)
                else
                    arrayOf(State.active.name, tableUuid),
                null, null, COL_NUMBER
            ).use {
                while (it.moveToNext()) {
                    tables.add(Table(it))
                }
            }
            return tables
        }

        @JvmStatic
        fun select(db: SQLiteDatabase, uuid: String): Table? {
            var table: Table? = null
            // uuid is UNIQUE, so at most one row can match, and only the first row is read.
            db.query(TABLE_NAME, COLUMNS, "uuid = ?", arrayOf(uuid), null, null, null).use {
                if (it.moveToNext()) {
                    table = Table(it)
                }
            }
            return table
        }

        /**
         * Wipes the table and writes every item inside one transaction, so an error leaves the
         * previous rows intact.
         */
        fun import(db: SQLiteDatabase, items: List<Table>) {
            db.beginTransaction()
            try {
                db.delete(TABLE_NAME, null, null)
                for (item in items) {
                    item.write(db, force = true)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        /**
         * Merges by uuid instead of wiping. Current tables that are missing from the import are
         * removed, new uuids are inserted and existing uuids are updated in place. All of this
         * runs in one transaction.
         */
        fun importFromRequest(db: SQLiteDatabase, importItems: List<Table>) {
            db.beginTransaction()
            try {
                // The current rows are read inside the transaction, so the comparison and the
                // changes see the same data.
                val currentItems = select(db)
                val currentUuids = currentItems.map { it.uuid }

                val importUuids = importItems.map { it.uuid }

                for (item in currentItems.filter { !importUuids.contains(it.uuid) }) {
                    try {
                        item.delete(db)
                    }
                    catch (e: Exception) {
                        // A table that can't be deleted is hidden instead
                        ContentValues().apply {
                            put(COL_STATE, State.hidden.name)
                            db.update(TABLE_NAME, this, "uuid = ?", arrayOf(item.uuid))
                        }
                    }
                }

                for (item in importItems) {
                    if (!currentUuids.contains(item.uuid)) {
                        item.write(db, force = true)
                    }
                    else {
                        // An existing table's row is overwritten with the imported item's values,
                        // matched by uuid.
                        db.update(TABLE_NAME, item.toContentValues(), "uuid = ?", arrayOf(item.uuid))
                    }
                }
                db.setTransactionSuccessful()
            }
            finally {
                db.endTransaction()
            }
        }
    }
}
