/*
 * Opens the Actions SQLite database at schema version 2 and passes creation and upgrades to
 * Action, with the old and new version numbers unchanged. getInstance gives every caller one
 * shared helper.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.io.File

class ActionsDBHelper private constructor(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    companion object {
        const val DATABASE_VERSION = 2
        const val DATABASE_NAME = "Actions"

        private var instance: ActionsDBHelper? = null

        /**
         * Only the context from the first call is kept, and later calls get the same helper
         * whatever context they pass.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ActionsDBHelper {
            if (instance == null) {
                instance = ActionsDBHelper(context)
            }
            return instance as ActionsDBHelper
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        Action.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Action.onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Reading writableDatabase opens the database first, creating or upgrading it if needed, so
     * the file exists before its length is read.
     */
    fun sizeInBytes(): Long {
        val file = File(writableDatabase.path)
        return file.length()
    }
}
