/*
 * Deletes closed orders up to the end of a given day, together with their positions and actions,
 * then compacts both SQLite databases and reports what was gained. execute records the combined
 * file size and calls clear to remove orders in batches. It then runs VACUUM on both databases and
 * measures the size again. The figures come back wrapped in a Result, so any exception becomes a
 * failure instead of propagating. Progress goes to onProgress as Deleting states per batch, then a
 * single Vacuuming state. TruncateDatabaseResult turns the figures into a summary for the user.
 */
package ru.lorvabex.evotor.restaurant.usecase

import android.database.sqlite.SQLiteDatabase
import android.text.format.DateUtils
import java.util.Date
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.helpers.bytesToMegabytes
import ru.lorvabex.helpers.endOfDay

class TruncateDatabaseUseCase(
    val databaseHelper: DatabaseHelper,
    val actionsDatabaseHelper: ActionsDBHelper
) {

    /**
     * States reported through onProgress during execute; Deleting carries the number of orders
     * removed in earlier batches.
     */
    sealed class ProgressState {
        object Vacuuming : ProgressState()

        data class Deleting(val deleted: Int) : ProgressState()
    }

    fun execute(
        to: Date,
        onProgress: (ProgressState) -> Unit
    ): Result<TruncateDatabaseResult> {
        return runCatching {
            val database = databaseHelper.writableDatabase
            val actionsDatabase = actionsDatabaseHelper.writableDatabase

            val start = System.currentTimeMillis()
            val totalBytes = databaseHelper.sizeInBytes() + actionsDatabaseHelper.sizeInBytes()
            // Moves the cutoff to the end of that day, so orders closed later on the same day are
            // included.
            val actualTo = to.endOfDay()
            val deletedCount = clear(
                actualTo,
                database,
                actionsDatabase,
                onProgress
            )

            onProgress(ProgressState.Vacuuming)

            // Очищаем базу от пустот
            val vacuumingStart = System.currentTimeMillis()
            database.execSQL("VACUUM")
            actionsDatabase.execSQL("VACUUM")
            val end = System.currentTimeMillis()
            // Integer division truncates, so 2500 ms becomes 2 seconds.
            val vacuumingDuration = (end - vacuumingStart) / DateUtils.SECOND_IN_MILLIS

            // Sizes before deletion minus sizes after VACUUM; the measurement waits for VACUUM
            // because deleting rows alone does not shrink an SQLite file.
            val freedBytesAfterVacuuming = totalBytes - (databaseHelper.sizeInBytes() + actionsDatabaseHelper.sizeInBytes())
            val freedMegabytesAfterVacuuming = freedBytesAfterVacuuming.bytesToMegabytes().toInt()
            val duration = (end - start) / DateUtils.SECOND_IN_MILLIS

            TruncateDatabaseResult(
                freedMb = freedMegabytesAfterVacuuming,
                totalTimeInSeconds = duration.toInt(),
                vacuumDurationInSeconds = vacuumingDuration.toInt(),
                deletedOrdersCount = deletedCount
            )
        }
    }

    private fun clear(
        toDate: Date,
        ordersDb: SQLiteDatabase,
        actionsDb: SQLiteDatabase,
        onProgress: (ProgressState) -> Unit
    ): Int {
        var count = 0
        var hasMoreOrders = true

        // Foreign key checks stay off while batches are deleted and are turned back on only after
        // the loop finishes normally.
        ordersDb.execSQL("PRAGMA foreign_keys = OFF")

        // The loop stops when a fetch returns no orders, which relies on each batch being deleted
        // before the next fetch.
        while (hasMoreOrders) {
            // SQLite не резиновый - позволит обработать только MAX_NUMBER_SQLITE_PARAMS за раз
            val oldOrders = Order.fetchClosedOrders(
                db = ordersDb,
                toDate = toDate,
                limit = MAX_NUMBER_SQLITE_PARAMS
            )

            hasMoreOrders = oldOrders.isNotEmpty()

            if (hasMoreOrders) {
                // If a delete throws, neither transaction is marked successful. The finally block
                // then rolls both back, and the exception reaches runCatching in execute.
                ordersDb.beginTransaction()
                actionsDb.beginTransaction()

                try {
                    OrderPosition.delete(ordersDb, oldOrders)
                    Order.delete(ordersDb, oldOrders)
                    Action.delete(actionsDb, oldOrders)

                    ordersDb.setTransactionSuccessful()
                    actionsDb.setTransactionSuccessful()

                    // Reported before this batch is added, so the first report is 0 and the last
                    // equals the total minus the final batch size.
                    onProgress(ProgressState.Deleting(count))
                    count += oldOrders.size
                } finally {
                    ordersDb.endTransaction()
                    actionsDb.endTransaction()
                }
            }
        }

        ordersDb.execSQL("PRAGMA foreign_keys = ON")

        return count
    }

    companion object {
        /**
         * SQLite's default limit on bound parameters in one statement.
         */
        private const val MAX_NUMBER_SQLITE_PARAMS = 999
    }

    /**
     * Summary of one truncate run, with all times in whole seconds.
     */
    data class TruncateDatabaseResult(
        val freedMb: Int,
        val totalTimeInSeconds: Int,
        val vacuumDurationInSeconds: Int,
        val deletedOrdersCount: Int
    ) {
        fun formatResult(): String = buildString {
            // formatElapsedTime gives MM:SS or H:MM:SS, so 75 seconds becomes 01:15.
            val durationInString = DateUtils.formatElapsedTime(totalTimeInSeconds.toLong())
            val vacuumingDurationInString = DateUtils.formatElapsedTime(vacuumDurationInSeconds.toLong())

            append("Очистка завершена за $durationInString.")
            appendLine()
            // The freed amount is shown only from 2 MB upward, so a result of 1 MB is left out.
            if (freedMb > 1) {
                append("Освобождено ~ $freedMb МБ")
                appendLine()
            }
            append("Удалено заказов: $deletedOrdersCount.")
            appendLine()
            append("Оптимизация базы (VACUUM) выполнена за $vacuumingDurationInString.")
            appendLine()
        }
    }
}
