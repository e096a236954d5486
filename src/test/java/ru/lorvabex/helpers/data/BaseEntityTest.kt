/*
 * Exercises BaseEntity through a small Dish subclass that names its table and adds its own
 * columns. Each test writes entities and reads rows back with raw queries. The tests follow write
 * through isNew, id and the row count: the first write inserts and later writes update. JUnit
 * creates a new instance per test, so each test gets its own fresh database, which @After closes.
 */
package ru.lorvabex.helpers.data

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SQLite entity layer: write, read back, update, delete and the conflict rule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseEntityTest {

    /**
     * A random uuid is used unless one is passed, which lets the conflict test build several
     * entities sharing one uuid.
     */
    private class Dish(id: Long? = null, uuid: String? = null) :
        BaseEntity(id, uuid ?: java.util.UUID.randomUUID().toString()) {
        var name = ""
        var price: BigDecimal? = null
        var servedAt: Date? = null

        override val tableName = TABLE

        /**
         * The subclass adds its columns on top of the base class's values. The price is written as
         * plain text so its scale survives. The date is written as whole epoch seconds, which
         * getDate below turns back into the same Date.
         */
        override fun toContentValues(): ContentValues = super.toContentValues().apply {
            put("name", name)
            put("price", price?.toPlainString())
            put("served_at", servedAt?.let { it.time / 1000 })
        }

        companion object {
            const val TABLE = "dish"
        }
    }

    /**
     * create(null) opens an in-memory database that vanishes when closed. The UNIQUE uuid column
     * is what the conflict test runs into.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE dish (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE, " +
                "name TEXT, price TEXT, served_at INTEGER)")
    }

    @After
    fun close() = db.close()

    private fun count() = db.rawQuery("SELECT COUNT(*) FROM dish", null).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Fails with a message when no row has that _id, so a missing row shows as an assertion
     * failure rather than a cursor error.
     */
    private fun <R> row(id: Long, block: (android.database.Cursor) -> R): R =
        db.rawQuery("SELECT uuid, name, price, served_at FROM dish WHERE _id = ?", arrayOf(id.toString()))
            .use { assertTrue("no row $id", it.moveToFirst()); block(it) }

    @Test
    fun writeInsertsThenUpdatesTheSameRowAndDeleteRemovesIt() {
        val dish = Dish().apply { name = "Борщ"; price = BigDecimal("250.50"); servedAt = Date(1_700_000_000_000) }
        // A Dish built without an id starts out new, so its first write inserts.
        assertTrue(dish.isNew)

        dish.write(db)
        assertFalse(dish.isNew)
        val id = dish.getID()
        row(id) {
            assertEquals(dish.uuid, it.getString(0))
            assertEquals("Борщ", it.getString(1))
            // The stored text 250.50 comes back with its scale of 2.
            assertEquals(BigDecimal("250.50"), it.getBigDecimal(2))
            assertEquals(Date(1_700_000_000_000), it.getDate(3))
        }

        dish.name = "Щи"
        dish.price = null
        dish.servedAt = null
        dish.write(db)
        // The second write updated in place: the id is unchanged and the table still holds one
        // row.
        assertEquals(id, dish.id)
        assertEquals(1, count())
        row(id) {
            assertEquals("Щи", it.getString(1))
            // A null price reads as null through getBigDecimalOrNull but as ZERO through
            // getBigDecimal.
            assertNull(it.getBigDecimalOrNull(2))
            assertEquals(BigDecimal.ZERO, it.getBigDecimal(2))
            assertNull(it.getDateOrNull(3))
        }

        dish.delete(db)
        assertEquals(0, count())
    }

    @Test
    fun aSecondRowWithTheSameUuidFollowsTheConflictRule() {
        // write runs inside apply, so first is already stored when the later entities reuse its
        // uuid.
        val first = Dish().apply { name = "Чай"; write(db) }

        // CONFLICT_NONE: the insert throws and the entity stays new
        val clash = Dish(uuid = first.uuid).apply { name = "Кофе" }
        assertThrows(SQLiteConstraintException::class.java) { clash.write(db) }
        assertTrue(clash.isNew)

        // CONFLICT_IGNORE: nothing is written and the id becomes -1
        val ignored = Dish(uuid = first.uuid).apply { name = "Кофе" }
        ignored.write(db, SQLiteDatabase.CONFLICT_IGNORE)
        // SQLite skips the clashing row and its insert reports -1, which becomes the entity's id.
        // The stored row keeps its old name.
        assertEquals(-1L, ignored.id)
        row(first.getID()) { assertEquals("Чай", it.getString(1)) }

        // CONFLICT_REPLACE: the stored row gives way to the new one
        val replacing = Dish(uuid = first.uuid).apply { name = "Кофе" }
        // SQLite's REPLACE deletes the clashing row before inserting, so the count stays at 1 and
        // the new name is found under replacing's id.
        replacing.write(db, SQLiteDatabase.CONFLICT_REPLACE)
        assertEquals(1, count())
        row(replacing.getID()) { assertEquals("Кофе", it.getString(1)) }
    }

    @Test
    fun forcedWriteKeepsTheGivenId() {
        // Passing true as the third argument stores the row under the given id 42, which the
        // lookup then confirms.
        Dish(id = 42).apply { name = "Пирог"; write(db, SQLiteDatabase.CONFLICT_NONE, true) }
        row(42) { assertEquals("Пирог", it.getString(1)) }
    }
}
