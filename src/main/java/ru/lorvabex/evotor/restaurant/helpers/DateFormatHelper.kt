package ru.lorvabex.evotor.restaurant.helpers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates on printouts and in the order lists.
 */
object DateFormatHelper {

    private val FULL = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru"))
    private val TIME = SimpleDateFormat("HH:mm", Locale("ru"))
    private val DAY_TIME = SimpleDateFormat("dd.MM HH:mm", Locale("ru"))

    @JvmStatic
    @Synchronized
    fun format(date: Date): String = FULL.format(date)

    /**
     * Time only for today, "вчера" for yesterday, the day without the year within this year,
     * the full date otherwise.
     */
    @JvmStatic
    @Synchronized
    fun formatSmart(date: Date): String {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { time = date }
        // Built by stepping back one day from now, so on 1 January "yesterday" is 31 December of
        // the previous year. sameDay compares the year too.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        fun sameDay(a: Calendar, b: Calendar) =
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        return when {
            sameDay(then, now) -> TIME.format(date)
            sameDay(then, yesterday) -> "вчера " + TIME.format(date)
            then.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> DAY_TIME.format(date)
            else -> FULL.format(date)
        }
    }
}
