/*
 * Decides whether the app's data needs maintenance by adding the on-disk sizes of two database
 * helpers and checking how old the earliest order is. execute finds the size first. It then
 * computes a cutoff 90 days before now and compares the first order's date against it. If either
 * check fails, the result is MaintenanceRequired, with a message naming only the failed checks.
 * Any exception raised along the way is returned as Error rather than thrown.
 */
package ru.lorvabex.evotor.restaurant.usecase

import android.content.Context
import java.util.Calendar
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.helpers.bytesToMegabytes

/**
 * Use case для проверки состояния базы данных.
 * Проверяет размер БД и наличие старых записей (старше 90 дней).
 */
class CheckDatabaseStatusUseCase {

    companion object {
        /**
         * 20 * 1024 * 1024 = 20,971,520 bytes; the strict comparison below means a total of
         * exactly this size still counts as within the limit.
         */
        private const val MAX_DATABASE_SIZE_BYTES = 20 * 1024 * 1024 // 20 мегабайт
        private const val RECORD_PERIOD_DAYS = 90
    }

    /**
     * Выполняет проверку состояния базы данных.
     * @param context Контекст приложения
     * @return Результат проверки: успех, требуется обслуживание или ошибка
     */
    fun execute(context: Context): DatabaseCheckResult {
        return try {
            val dbHelper = DatabaseHelper.getInstance(context)
            val actionsDbHelper = ActionsDBHelper.getInstance(context)
            
            // Only the sum is checked, so each database can be small while the combined total
            // still triggers maintenance.
            val totalSize = dbHelper.sizeInBytes() + actionsDbHelper.sizeInBytes()
            val isSizeExceeded = totalSize > MAX_DATABASE_SIZE_BYTES
            
            val calendar = Calendar.getInstance()
            // Subtracting from DAY_OF_YEAR rolls back across year boundaries, and the current time
            // of day is kept.
            calendar.add(Calendar.DAY_OF_YEAR, -RECORD_PERIOD_DAYS)
            val cutoffDate = calendar.time
            
            val firstOrderDate = Order.getDateOfFirstOrder(dbHelper.writableDatabase)
            // With no orders the date is null and this is false, so an empty order table never
            // counts as old; an order exactly at the cutoff is not before it either.
            val hasOldRecords = firstOrderDate?.before(cutoffDate) == true
            
            if (isSizeExceeded || hasOldRecords) {
                // When both checks fail, the size sentence comes first and ends with a space
                // before the age sentence.
                val message = buildString {
                    if (isSizeExceeded) {
                        append("Размер базы превышает ${totalSize.bytesToMegabytes().toInt()} МБ. ")
                    }
                    if (hasOldRecords) {
                        append("Есть записи старше $RECORD_PERIOD_DAYS дней.")
                    }
                }
                DatabaseCheckResult.MaintenanceRequired(message)
            } else {
                DatabaseCheckResult.Healthy
            }
        } catch (e: Exception) {
            DatabaseCheckResult.Error(e)
        }
    }

    /**
     * Результат проверки состояния базы данных
     */
    sealed class DatabaseCheckResult {
        /**
         * Returned only when neither size nor age triggers.
         */
        object Healthy : DatabaseCheckResult()
        data class MaintenanceRequired(val message: String) : DatabaseCheckResult()
        data class Error(val exception: Throwable) : DatabaseCheckResult()
    }
}
