@file:JvmName("DateHelperKt")

package ru.lorvabex.helpers

import java.util.Calendar
import java.util.Date

/** Unix time in whole seconds. */
val Date.timeSeconds: Long
    get() = time / 1000L

/**
 * A new Calendar in the default time zone on every call. Changing the Calendar does not change
 * this Date.
 */
fun Date.toCalendar(): Calendar = Calendar.getInstance().also { it.time = this }

/** 00:00:00.000 of this day, in the default time zone. */
fun Date.startOfDay(): Date = toCalendar().apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.time

/** 23:59:59.999 of this day, in the default time zone. */
fun Date.endOfDay(): Date = toCalendar().apply {
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)
    set(Calendar.SECOND, 59)
    set(Calendar.MILLISECOND, 999)
}.time
