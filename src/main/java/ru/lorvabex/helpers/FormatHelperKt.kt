/*
 * Extension functions that pass Number, Date and Calendar values through FormatHelper's shared
 * formatters, and the Calendar versions format its time. The !! marks the platform String result
 * as non-null.
 */
package ru.lorvabex.helpers

import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Number.formatPrice(): String = FormatHelper.FORMAT_PRICE.format(this)

fun Number.formatPriceSeparated(): String = FormatHelper.FORMAT_PRICE_SEPARATED.format(this)

fun Number.formatCurrency(): String = FormatHelper.FORMAT_CURRENCY.format(this)

fun Number.formatCurrencySymbol(): String = FormatHelper.FORMAT_CURRENCY_SYMBOL.format(this)

/**
 * The value is truncated to Int and then zero-padded: 7.9 with digits 3 gives "007".
 */
fun Number.formatInt(digits: Int): String = String.format("%0${digits}d", this.toInt())

/**
 * Locale.US keeps the decimal point as a dot. The value goes through Float, so precision beyond
 * Float is lost. For example, 1.5 with precision 2 gives "1.50".
 */
fun Number.formatDecimal(precision: Int): String =
        String.format(Locale.US, "%.${precision}f", this.toFloat())

fun Date.formatBirthdate() = FormatHelper.FORMAT_BIRTHDATE.format(this)!!

fun Date.formatDatetime() = FormatHelper.FORMAT_DATETIME.format(this)!!

fun Date.formatTime(): String = FormatHelper.FORMAT_TIME.format(this)!!

fun Date.formatDate(): String = FormatHelper.FORMAT_DATE.format(this)!!

fun Calendar.formatDate(): String {
    return FormatHelper.FORMAT_DATE.format(this.time)!!
}

fun Calendar.formatBirthdate() = FormatHelper.FORMAT_BIRTHDATE.format(this.time)!!

fun Calendar.formatBirthday() = FormatHelper.FORMAT_BIRTHDAY.format(this.time)!!

fun Calendar.formatDatetime(): String = FormatHelper.FORMAT_DATETIME.format(this.time)!!

fun Calendar.formatTime() = FormatHelper.FORMAT_TIME.format(this.time)!!
