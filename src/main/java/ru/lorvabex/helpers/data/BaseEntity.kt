package ru.lorvabex.helpers.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic

/**
 * Элемент, который может быть сохранен в БД.
 */
abstract class BaseEntity {
    companion object {
        /** Колонка со статусом элемента. */
        const val COL_STATUS = "status"

        /** Колонка с идентификатором записи в БД. */
        const val COL_ID = "_id"

        const val COL_UUID = "uuid"

        /**
         * One thread shared by every entity subclass, so all writeAsync calls run one at a time in
         * the order they were submitted.
         */
        @JvmStatic
        protected val asyncThread: ExecutorService = Executors.newSingleThreadExecutor()

        @JvmStatic
        @Deprecated("")
        fun prefixedColumns(prefix: String, columns: Array<String>): List<String> {
            // Example: prefix "t" and columns ["_id", "uuid"] give ["t._id", "t.uuid"].
            val resultArray = ArrayList<String>(columns.size)
            for (it in columns)
                resultArray.add("${prefix}.$it")
            return resultArray
        }
    }

    /**
     * A new entity gets a random UUID and a null id, so isNew stays true until the first write.
     */
    constructor() {
        uuid = UUID.randomUUID().toString()
    }

    constructor(id: Long?, uuid: String) {
        this.id = id
        this.uuid = uuid
    }

    var id: Long? = null

    /**
     * Уникальный идентификатор записи в БД.
     * Если запись не сохранена в БД, вызов этого метода приведет к exception.
     */
    fun getID(): Long {
        return id ?: throw RuntimeException("Элемент $this не записан.")
    }

    /** Уникальный идентификатор записи  */
    val uuid: String

    /**
     * true, если элемент еще не записан в БД. Элемент, который существует в БД, можно редактировать - сохранение приведет к перезаписи полей.
     */
    val isNew: Boolean
        get() = id == null

    /** Записывает объект в БД в отдельном потоке.  */
    fun writeAsync(db: SQLiteDatabase) {
        // The write runs later on the shared thread, and its exceptions are not reported back to
        // the caller.
        asyncThread.execute { write(db) }
    }

    /**
     * Записывает или обновляет объект в БД.
     * @param db БД.
     * @param onConflict Алгоритм разрешения конфликта при вставке. SQLiteDatabase.CONFLICT_NONE по умолчанию.
     */
    @JvmOverloads
    fun write(db: SQLiteDatabase, onConflict: Int = SQLiteDatabase.CONFLICT_NONE) {
        write(db, onConflict, false)
    }

    /**
     * Записывает или обновляет объект в БД.
     * @param db БД.
     * @param onConflict Алгоритм разрешения конфликта при вставке. SQLiteDatabase.CONFLICT_NONE по умолчанию.
     * @param force true, если объект нужно вставить вместе с его текущим ID, а не обновлять существующую запись.
     */
    open fun write(db: SQLiteDatabase, onConflict: Int = SQLiteDatabase.CONFLICT_NONE, force: Boolean) {
        // With force, the row is inserted under the current id, and the id returned by the insert
        // is not stored back.
        if (force) {
            val cv = toContentValues()
            cv.put(COL_ID, id)
            db.insertWithOnConflict(tableName, null, cv, onConflict)
        } else if (id == null) {
            // The returned row id is kept, so later writes become updates. On a failed insert the
            // call returns -1, and that value is kept too.
            id = db.insertWithOnConflict(tableName,
                    null, toContentValues(),
                    onConflict)
        } else {
            // Matches by _id only, and onConflict is not applied here.
            db.update(tableName, toContentValues(), "$COL_ID = ?", arrayOf(id.toString()))
        }
    }

    open fun delete(db: SQLiteDatabase) {
        // An unsaved entity has no row. The id is not cleared after a delete, so isNew stays
        // false.
        if (id == null) return
        db.delete(tableName, "$COL_ID = ?", arrayOf(id.toString()))
    }

    /**
     * Имя таблицы, соответствующий объект.
     */
    protected abstract val tableName: String

    override fun toString(): String {
        // Shows only what toContentValues puts in, which in this class is just the uuid.
        return toContentValues().toString()
    }

    protected open fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put(COL_UUID, uuid)
        return cv
    }
}
