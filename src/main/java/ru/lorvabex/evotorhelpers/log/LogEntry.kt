/*
 * Represents one row of the log table. The date, POS version and app version are captured when the
 * object is constructed, and together with the message fields they become ContentValues for table
 * "log". The companion holds the schema. LogDatabase calls onCreate for a new database and
 * onUpgrade when the stored version is lower, and it inserts each instance through write.
 */
package ru.lorvabex.evotorhelpers.log

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.Date
import ru.lorvabex.evotorhelpers.PackageHelper
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import ru.lorvabex.helpers.data.BaseEntity

/**
 * Запись в логе
 * */
class LogEntry(
    context: Context,
    val shortMesage: String,
    val detailMessage: String? = null,
    val payload: Any? = null,
    val level: Level = Level.Debug
) : BaseEntity() {

    /**
     * Set when the object is constructed, not when it is written.
     */
    val date = Date()
    val posVersion = PackageHelper.getEvotorPOSVersion(context).toString()
    val appVersion: String = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    override val tableName: String get() {
        return TABLE_NAME
    }

    /**
     * Starts from the superclass values and adds this table's columns. The date is stored in whole
     * seconds, so 12_345 ms becomes 12.
     */
    override fun toContentValues(): ContentValues {
        return super.toContentValues().apply {
            put(COL_POS_VERSION, posVersion)
            put(COL_APP_VERSION, appVersion)
            put(COL_DATE, date.time / 1000L)
            put(COL_SHORT_MESAGE, shortMesage)
            put(COL_DETAIL_MESSAGE, detailMessage)
            // Gson serialises a null payload as the text "null", so the column holds that string
            // rather than SQL NULL.
            put(COL_PAYLOAD, Serializer.GSON.toJson(payload))
            // Stores the enum name, not the title; Level.Error is written as "Error".
            put(COL_LEVEL, level.name)
        }
    }

    /**
     * title is display text only and is never written to the database.
     */
    enum class Level(val title: String) {
        Info("Информация"),
        Debug("Отладка"),
        Warning("Предупреждение"),
        Error("Ошибка"),
        Fatal("Критическая ошибка")
    }

    companion object {

        private const val TABLE_NAME = "log"
        private const val COL_POS_VERSION = "pos_version"
        private const val COL_APP_VERSION = "app_version"
        private const val COL_DATE = "date"
        private const val COL_SHORT_MESAGE = "short_message"
        private const val COL_DETAIL_MESSAGE = "detail_message"
        private const val COL_PAYLOAD = "payload"
        private const val COL_LEVEL = "level"
        private val COLUMNS = arrayOf(
            "_id", "uuid", COL_POS_VERSION, COL_APP_VERSION, COL_DATE,
            COL_SHORT_MESAGE, COL_DETAIL_MESSAGE, COL_PAYLOAD, COL_LEVEL
        )

        /**
         * The default for level interpolates Level.Debug, whose toString is its name "Debug", so
         * rows without a level match what toContentValues writes. New databases get the level
         * column here, and onUpgrade then skips them.
         */
        private val CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "uuid TEXT NOT NULL UNIQUE, " +
                "$COL_POS_VERSION TEXT NOT NULL, " +
                "$COL_APP_VERSION TEXT NOT NULL, " +
                "$COL_DATE INTEGER NOT NULL, " +
                "$COL_LEVEL TEXT NOT NULL DEFAULT '${Level.Debug}', " +
                "$COL_SHORT_MESAGE TEXT NOT NULL, " +
                "$COL_DETAIL_MESSAGE TEXT, " +
                "$COL_PAYLOAD TEXT" +
                ");"

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only databases created at version 1 lack the level column. Existing rows get "Debug"
            // through the default, which SQLite requires when it adds a NOT NULL column.
            if (oldVersion < 2) {
                val sql = "ALTER TABLE $TABLE_NAME ADD $COL_LEVEL TEXT NOT NULL DEFAULT '${Level.Debug}';"
                db.execSQL(sql)
            }
        }
    }
}
