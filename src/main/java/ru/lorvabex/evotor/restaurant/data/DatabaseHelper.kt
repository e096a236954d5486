/*
 * Owns the single Restaurant SQLite database at schema version 23 and builds it from the entity
 * classes' static onCreate and onUpgrade methods. A new database gets every table, while an
 * upgrade hands the stored and target versions to each entity, which decides from its own version
 * threshold whether to act. onConfigure sets the foreign key mode before either path runs.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.io.File

class DatabaseHelper private constructor(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    companion object {
        const val DATABASE_VERSION = 23
        const val DATABASE_NAME = "Restaurant"

        private var instance: DatabaseHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DatabaseHelper {
            if (instance == null) {
                instance = DatabaseHelper(context)
            }
            return instance as DatabaseHelper
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        Order.onCreate(db)
        OrderPosition.onCreate(db)
        Table.onCreate(db)
        Modificator.onCreate(db)
        Product.onCreate(db)
        EmployeeRight.onCreate(db)
        Employee.onCreate(db)
        ProductDetails.onCreate(db)
        AllowedProductParents.onCreate(db)
        BlockedGroup.onCreate(db)
        ProductModificatorBinding.onCreate(db)
    }

    /**
     * Each entity checks oldVersion itself, so one upgrade can apply several steps. For example,
     * from 7 both AllowedProductParents and BlockedGroup create their tables, but from 8 only
     * BlockedGroup does.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Order.onUpgrade(db, oldVersion, newVersion)
        OrderPosition.onUpgrade(db, oldVersion, newVersion)
        Table.onUpgrade(db, oldVersion, newVersion)
        Modificator.onUpgrade(db, oldVersion, newVersion)
        Product.onUpgrade(db, oldVersion, newVersion)
        ProductDetails.onUpgrade(db, oldVersion, newVersion)
        EmployeeRight.onUpgrade(db, oldVersion, newVersion)
        Employee.onUpgrade(db, oldVersion, newVersion)
        AllowedProductParents.onUpgrade(db, oldVersion, newVersion)
        BlockedGroup.onUpgrade(db, oldVersion, newVersion)
        ProductModificatorBinding.onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * db.version here is the version stored on disk before any upgrade. Foreign keys are off only
     * when it is exactly 6 and on otherwise, including a new file at 0.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        if (db.version == 6) {
            db.setForeignKeyConstraintsEnabled(false)
        } else {
            db.setForeignKeyConstraintsEnabled(true)
        }
    }

    /**
     * Returns 0 instead of a length when the file is missing.
     */
    fun sizeInBytes(): Long {
        val file = File(writableDatabase.path)
        return if (file.exists()) {
            file.length()
        } else {
            0
        }
    }
}
