/*
 * Converts Dates to and from whole seconds, BigDecimals to and from plain strings and, through the
 * cents helpers, BigDecimals to and from Longs, passing null straight through.
 */
package ru.lorvabex.helpers.data.room

import java.math.BigDecimal
import java.util.Date
import ru.lorvabex.helpers.fromCents
import ru.lorvabex.helpers.toCents

/** Primitives converters for Room data base. */
class Converters {

    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it * 1000) }
    }

    fun dateToTimestamp(date: Date?): Long? {
        // Integer division drops milliseconds: 1999 ms is stored as 1 and reads back as 1000 ms.
        return date?.time?.div(1000)
    }

    fun string_BigDecimal(value: String?): BigDecimal? {
        return value?.let { BigDecimal(it) }
    }

    fun bigDecimal_string(value: BigDecimal?): String? {
        // Plain notation keeps exponents out of the stored text, so 1E+3 is stored as "1000".
        return value?.toPlainString()
    }

    fun long_BigDecimal(value: Long?): BigDecimal? {
        if (value == null) return null
        return BigDecimal(value).fromCents()
    }

    fun bigDecimal_long(value: BigDecimal?): Long? {
        if (value == null) return null
        return value.toCents()
    }
}
