/*
 * Keeps one lazily created SQLiteOpenHelper over "log.db" and exposes static log functions that,
 * while enabled is true, build a LogEntry and insert it on a single background thread. Table
 * creation and upgrades are passed on to LogEntry's companion. An exception thrown while writing
 * is printed and never reaches the caller. The Throwable overload turns an exception into an
 * Error-level entry.
 */
package ru.lorvabex.evotorhelpers.log

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.concurrent.Executors
import ru.lorvabex.helpers.toDebugString

/**
 * SQLite БД для сохранения логов работы пользователя с приложением.
 * Доступ в БД осуществляется как через экземпляр [LogDatabase], так и в статических функциях
 * [log]
 *
 * Запись в лог выполняется в отдельном потоке.
 *
 * Журнал можно отключить, если [enabled] равен false
 * */
class LogDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, VERSION) {

    companion object {
        private const val VERSION = 2
        private const val DATABASE_NAME = "log.db"
        /**
         * Created by the first getInstance call with whatever context it received; contexts passed
         * to later calls are ignored.
         */
        private var instance: LogDatabase? = null
        /**
         * Read on the caller's thread at call time, so entries logged while it is false are
         * dropped rather than queued.
         */
        var enabled = false
        /**
         * One worker thread, so inserts run one at a time in the order log was called.
         */
        private val threadPool = Executors.newSingleThreadExecutor()

        fun getInstance(context: Context): LogDatabase {
            if (instance == null) {
                instance = LogDatabase(context)
            }
            return instance!!
        }

        /**
         * Добавить лог в базу данных
         * */
        fun log(
            context: Context,
            shortMessage: String,
            detailMessage: String? = null,
            payload: Any? = null,
            level: LogEntry.Level = LogEntry.Level.Debug
        ) {
            if (!enabled) return
            // The LogEntry is built inside the task, so its date is taken when the task runs, not
            // when log was called.
            threadPool.execute {
                try {
                    val logEntry = LogEntry(context, shortMessage, detailMessage, payload, level)
                    val db = getInstance(context).writableDatabase
                    logEntry.write(db)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Добавить лог в базу данных об исключении
         * */
        fun log(context: Context, throwable: Throwable, payload: Any? = null) {
            // Falls back to toString() when the message is null, because the short_message column
            // is NOT NULL.
            log(
                context,
                throwable.message ?: throwable.toString(),
                detailMessage = throwable.toDebugString(),
                payload = payload,
                level = LogEntry.Level.Error
            )
        }

        /**
         * Only resolves the path; the file may not exist until something first writes a log.
         */
        fun getDatabaseFile(context: Context): File {
            return context.getDatabasePath(DATABASE_NAME)
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // SQLiteOpenHelper passes a nullable database here; null is skipped.
        if (db == null) {
            return
        }
        LogEntry.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db == null) {
            return
        }
        LogEntry.onUpgrade(db, oldVersion, newVersion)
    }
}
