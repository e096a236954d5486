/*
 * Opens one SQLite database named "Cache" at version 1 and shares it process-wide through
 * getInstance. Table creation and upgrades are handed to ReceiptQueue, and foreign key enforcement
 * is switched on for the connection.
 */
package ru.lorvabex.evotorhelpers.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class CacheDatabase private constructor(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        private const val DATABASE_NAME = "Cache"
        private const val DATABASE_VERSION = 1

        private var INSTANCE: CacheDatabase? = null

        /**
         * Synchronized so that concurrent first calls create only one helper. Later calls return
         * the stored instance and ignore the context they are given.
         */
        @Synchronized
        fun getInstance(context: Context): CacheDatabase {
            return INSTANCE ?: CacheDatabase(context).also { db ->
                INSTANCE = db
            }
        }

    }

    override fun onCreate(db: SQLiteDatabase) {
        ReceiptQueue.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ReceiptQueue.onUpgrade(db, oldVersion, newVersion)
    }

    override fun onConfigure(db: SQLiteDatabase?) {
        super.onConfigure(db)
        db?.setForeignKeyConstraintsEnabled(true)
    }

}
