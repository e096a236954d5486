/*
 * Extension helpers for SQLite work: checking whether a table exists, mapping cursor rows into
 * lists, reading booleans, decimals and dates from columns, and writing collections of BaseEntity
 * objects either one by one or inside a single transaction.
 */
@file:JvmName("BaseEntityKt")

package ru.lorvabex.helpers.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.util.Date
import ru.lorvabex.helpers.elze
import ru.lorvabex.helpers.then

fun SQLiteDatabase.isTableExists(tableName: String): Boolean {
    // The use block closes the cursor even on the early return; any matching row in sqlite_master
    // gives true.
    rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?",
            arrayOf("table", tableName)).use { cursor ->
        return cursor.count > 0
    }
}

/**
 * Iteration starts from the cursor's current position and the cursor is not closed here; the block
 * should read the current row without moving the cursor.
 */
fun <R> Cursor.map(block: (Cursor) -> R): List<R> {
    val list = ArrayList<R>()
    while (moveToNext())
        list.add(block(this))
    return list
}

/**
 * Any non-zero integer, not only 1, counts as true.
 */
fun Cursor.getBoolean(columnIndex: Int): Boolean =
        getInt(columnIndex) != 0

/**
 * A NULL column yields zero; non-numeric text makes the BigDecimal constructor throw
 * NumberFormatException.
 */
fun Cursor.getBigDecimal(columnIndex: Int): BigDecimal =
        BigDecimal(getString(columnIndex) ?: "0")

fun Cursor.getBigDecimalOrNull(columnIndex: Int): BigDecimal? =
        getString(columnIndex)?.let { BigDecimal(it) }

fun Cursor.getBooleanOrNull(columnIndex: Int): Boolean? =
        if (isNull(columnIndex)) null else getBoolean(columnIndex)

/** Значение колонки хранится в секундах, если [inMillis] false, и в миллисекундах, если true. */
fun Cursor.getDate(columnIndex: Int, inMillis: Boolean = false): Date =
        Date(getLong(columnIndex) * inMillis.then(1L).elze(1000L))

fun Cursor.getDateOrNull(columnIndex: Int, inMillis: Boolean = false): Date? =
        isNull(columnIndex).then(null).elze(getDate(columnIndex, inMillis))

fun <T : BaseEntity> Collection<T>.write(db: SQLiteDatabase, onConflict: Int = SQLiteDatabase.CONFLICT_NONE) {
    for (it in this)
        it.write(db, onConflict)
}

/**
 * If any write throws, setTransactionSuccessful is skipped and endTransaction rolls back every
 * entity written so far.
 */
fun <T : BaseEntity> Collection<T>.writeInTransaction(db: SQLiteDatabase, onConflict: Int = SQLiteDatabase.CONFLICT_NONE) {
    db.beginTransaction()
    try {
        write(db, onConflict)
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
