/*
 * Holds shared date and number formatters as JVM static fields, which the FormatHelperKt
 * extensions use. Every date pattern uses the ru locale, so month names come out in Russian. One
 * instance of each is shared by all callers.
 */
package ru.lorvabex.helpers

import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

object FormatHelper {

    @JvmField val FORMAT_MYSQLDATE: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale("ru", "ru"))
    @JvmField val FORMAT_MYSQLDATETIME: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale("ru", "ru"))
    @JvmField val FORMAT_BIRTHDATE: DateFormat = SimpleDateFormat("dd MMMM yyyy", Locale("ru", "ru"))
    @JvmField val FORMAT_BIRTHDAY: DateFormat = SimpleDateFormat("dd MMMM", Locale("ru", "ru"))
    @JvmField val FORMAT_DATETIME: DateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale("ru", "ru"))
    @JvmField val FORMAT_TIME: DateFormat = SimpleDateFormat("HH:mm", Locale("ru", "ru"))
    @JvmField val FORMAT_DATE: DateFormat = SimpleDateFormat("dd.MM.yyyy", Locale("ru", "ru"))

    /**
     * Unlike the date formats, this takes its currency and symbols from the device's default
     * locale.
     */
    @JvmField val FORMAT_CURRENCY: NumberFormat = DecimalFormat.getCurrencyInstance()
    /**
     * Always three decimals: 2.5 gives "2.500". The decimal symbol comes from the default locale.
     */
    @JvmField val FORMAT_QUANTITY: NumberFormat = DecimalFormat("0.000")
    @JvmField val FORMAT_PRICE: NumberFormat = DecimalFormat("0.00")
    /**
     * Groups by thousands with two decimals: 1234567.5 gives "1,234,567.50" in pattern terms.
     */
    @JvmField val FORMAT_PRICE_SEPARATED: NumberFormat = DecimalFormat("###,###,##0.00")

    /**
     * The ruble sign follows the digits, as in 1,234.50₽.
     */
    @JvmField val FORMAT_CURRENCY_SYMBOL: NumberFormat = DecimalFormat("#,##0.00₽")

}
