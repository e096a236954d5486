/*
 * Each test gives the helpers fixed inputs and compares exact results. assertEquals on BigDecimal
 * uses equals, so scale counts and 3.5 would not match 3.50. The tests share no state and can run
 * in any order.
 */
package ru.lorvabex.helpers

import android.app.Application
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.lorvabex.helpers.data.room.Converters
import ru.lorvabex.helpers.retrofit.Serializer

/**
 * The money and date rules the app rests on: cents, zero, sums, proportional splits, formats
 * (device locale en-US here; dates always in Russian) and the server's JSON conventions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "en-rUS")
class MoneyDateAndConvertersTest {

    @Test
    fun moneyIsStoredInCentsRoundedHalfUp() {
        assertEquals(12345L, BigDecimal("123.45").toCents())
        // Half-up rounding: 0.005 is exactly half a cent, so it becomes 1 rather than 0.
        assertEquals(1L, BigDecimal("0.005").toCents())
        // fromCents yields scale 2, so 12345 comes back as 123.45 and not as 12345.
        assertEquals(BigDecimal("123.45"), BigDecimal(12345).fromCents())
        val room = Converters()
        // The round trip goes through the Long column: 99.9 is stored as 9990 cents and read back
        // with scale 2, hence 99.90.
        assertEquals(BigDecimal("99.90"), room.long_BigDecimal(room.bigDecimal_long(BigDecimal("99.9"))))
        // The String column gets plain notation, so 1E+3 is written as 1000 with no exponent.
        assertEquals("1000", room.bigDecimal_string(BigDecimal("1E+3")))
        // Timestamps hold whole seconds: 1500 ms is stored as 1 and read back as 1000 ms, so the
        // sub-second part is lost.
        assertEquals(1L, room.dateToTimestamp(Date(1500)))
        assertEquals(Date(1000), room.fromTimestamp(1))
    }

    @Test
    fun zeroIgnoresScaleAndSumsAddExactly() {
        // isZero compares by value, so 0.00 counts as zero although its scale differs from
        // BigDecimal.ZERO.
        assertTrue(BigDecimal("0.00").isZero)
        assertFalse(BigDecimal("0.01").isZero)
        assertEquals(BigDecimal("3.50"), sum(listOf(BigDecimal("1.25"), BigDecimal("2.25"))))
        // An empty list gives ZERO itself, with scale 0, not 0.00.
        assertEquals(BigDecimal.ZERO, sum(emptyList()))
        // 150 × 10 = 1500, and dividing by Constants.HUNDRED must give exactly 15 with scale 0.
        assertEquals(BigDecimal("15"), BigDecimal("150").multiply(BigDecimal.TEN).divide(Constants.HUNDRED))
    }

    @Test
    fun aDiscountIsSplitByWeightAndTheSharesAddUpToIt() {
        // Three equal weights of 1 each. Traced from the remainder: 100.00 / 3 gives 33.33; the
        // 66.67 left over two weights gives 33.335, rounded to 33.34; the last share gets the
        // remaining 33.33.
        val even = BigDecimal("100.00").divideProportionally(listOf("a", "b", "c"), { it }) { BigDecimal.ONE }
        // each share is taken from what is left, so the rounding cent lands where it falls due
        assertEquals(listOf("33.33", "33.34", "33.33"), even.values.map { it.toPlainString() })
        // The shares add back to the exact amount, scale included.
        assertEquals(BigDecimal("100.00"), sum(even.values))

        // The weights 300, 100 and 0 total 400, so x gets 10 × 300 / 400 = 7.50 and y gets 2.50.
        val weighted = BigDecimal("10").divideProportionally(listOf("x" to 300, "y" to 100, "z" to 0), { it.first }) {
            BigDecimal(it.second)
        }
        // The zero weight still gets an entry, 0.00. Every share has scale 2 although the amount
        // 10 has scale 0.
        assertEquals(mapOf("x" to BigDecimal("7.50"), "y" to BigDecimal("2.50"), "z" to BigDecimal("0.00")), weighted)
    }

    @Test
    fun pricesAndQuantitiesFormat() {
        // Grouping and the decimal point follow the en-US locale, and the ruble sign follows the
        // number with no space.
        assertEquals("1,234.50₽", BigDecimal("1234.5").formatCurrencySymbol())
        // Digits past two decimals are rounded away.
        assertEquals("1,234,567.89", BigDecimal("1234567.891").formatPriceSeparated())
        // An Int is still shown with two decimals.
        assertEquals("2.00", 2.formatPrice())
        assertEquals("2.50", 2.5.formatDecimal(2))
        // formatInt drops the fraction instead of rounding it: 7.9 gives 7, which is then
        // zero-padded to 3 digits.
        assertEquals("007", 7.9.formatInt(3))
    }

    @Test
    fun datesFormatInRussianAndDayBoundsCoverTheWholeDay() {
        val date = GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7, 30).time
        assertEquals("05.03.2024", date.formatDate())
        assertEquals("14:07", date.formatTime())
        // The month name is Russian in the genitive form, even under the en-US locale.
        assertEquals("05 марта 2024", date.formatBirthdate())

        // startOfDay is local midnight of the same day. endOfDay is one millisecond before the
        // next midnight, so together they cover the whole day.
        assertEquals(GregorianCalendar(2024, Calendar.MARCH, 5).time, date.startOfDay())
        assertEquals(GregorianCalendar(2024, Calendar.MARCH, 6).timeInMillis - 1, date.endOfDay().time)
        // timeSeconds truncates the milliseconds by integer division.
        assertEquals(date.time / 1000, date.timeSeconds)
    }

    /**
     * Kotlin compiles flag to java.lang.Boolean and on to primitive boolean, so this payload
     * checks that the serializer handles both types.
     */
    private class Payload(val date: Date?, val flag: Boolean?, val on: Boolean)

    @Test
    fun serverJsonCarriesDatesAsSecondsAndFlagsAsNumbersOrStrings() {
        val gson = Serializer.GSON
        /**
         * The date arrives as epoch seconds, the flag as the string "0" and on as the number 1.
         */
        val p = gson.fromJson("""{"date":1700000000,"flag":"0","on":1}""", Payload::class.java)
        assertEquals(Date(1_700_000_000_000), p.date)
        assertEquals(false, p.flag)
        assertTrue(p.on)
        /**
         * A year-month-day string is also accepted and read as local midnight; here on arrives as
         * the string "1".
         */
        assertEquals(GregorianCalendar(2020, Calendar.JANUARY, 31).time,
            gson.fromJson("""{"date":"2020-01-31","on":"1"}""", Payload::class.java).date)
        /**
         * On output the date becomes whole seconds, with the 900 ms dropped rather than rounded
         * up, and Booleans are written as JSON true and false.
         */
        assertEquals("""{"date":1700000000,"flag":true,"on":false}""",
            gson.toJson(Payload(Date(1_700_000_000_900), true, false)))
    }
}
