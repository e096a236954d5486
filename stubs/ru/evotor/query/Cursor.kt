// Stand-in for the Evotor SDK, written for this build: ru.evotor.query's cursor of typed rows.
package ru.evotor.query

import android.database.CursorWrapper

abstract class Cursor<T>(cursor: android.database.Cursor) : CursorWrapper(cursor) {
    /** The row under the cursor. */
    abstract fun getValue(): T

    fun toList(): List<T> {
        val list = ArrayList<T>()
        moveToPosition(-1)
        while (moveToNext()) list += getValue()
        return list
    }
}
