/*
 * Keeps an EditText shaped as a date and time while the user types digits. The constructor
 * registers the instance as the field's TextWatcher. On each change, onTextChanged pulls out the
 * digits and, for a complete entry, clamps them to a real date and time. It then rebuilds the text
 * as DD.MM.YYYY HH:MM, with template characters in the positions not yet typed, writes it back and
 * places the cursor. The text last written is kept in current, which catches the echo from setText
 * and gives the digit count from before the edit.
 */
package ru.lorvabex.helpers.ui

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateTimeInputMask : TextWatcher {
    private val input: EditText
    private var current = ""
    /**
     * Twelve-character template with one character per digit slot: its tail fills the untyped
     * positions, and its length is the digit count of a full entry.
     */
    private val ddmmyyyyhhmm = "\u0414\u0414\u041c\u041c\u0413\u0413\u0413\u0413\u0427\u0427\u041c\u041c"
    private val cal = Calendar.getInstance()
    /**
     * Digits per group (day, month, year, hour, minute), used only to place the cursor.
     */
    private val groups = intArrayOf(2, 2, 4, 2, 2)

    constructor(input: EditText) {
        this.input = input
        this.input.addTextChangedListener(this)

        // Set after registering, so any inputType set before construction is overwritten with the
        // number class.
        this.input.inputType = InputType.TYPE_CLASS_NUMBER
    }


    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        // setText below re-enters this method with exactly the text just stored in current, and
        // returning here stops that loop.
        if (s.toString() == current) return

        // Both patterns reduce the text to digits only, so separators and template characters drop
        // out.
        var clean: String = current.replace("[^\\d.]|\\.".toRegex(), "")
        var cleanC: String = s.toString().replace("[^\\d.]|\\.".toRegex(), "")

        // An unchanged digit count means only a separator or template character was removed, so
        // the last digit is dropped instead; otherwise backspace over a separator would have no
        // visible effect.
        if (clean.length == cleanC.length && cleanC.isNotEmpty())
            cleanC = cleanC.substring(0, cleanC.length - 1)

        val formatted: String

        // A partial entry is padded, not validated; for example, 5 digits keep the last seven
        // template characters after them.
        if (cleanC.length < ddmmyyyyhhmm.length) {
            formatted = cleanC + ddmmyyyyhhmm.substring(cleanC.length)
        } else {

            // Only the first twelve digits are read, so any further typed digits are dropped.
            var day = cleanC.substring(0, 2).toInt()
            var month: Int = cleanC.substring(2, 4).toInt()
            var year: Int = cleanC.substring(4, 8).toInt()
            var hour: Int = cleanC.substring(8, 10).toInt()
            var minute: Int = cleanC.substring(10, 12).toInt()

            month = when {
                month < 1 -> 1
                month > 12 -> 12
                else -> month
            }

            // The day is set to 1 before the month and year change, so a current day such as 31
            // cannot roll the calendar into the next month before getActualMaximum is read.
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.set(Calendar.MONTH, month - 1)

            year = when {
                year < 1900 -> 1900
                year > 2100 -> 2100
                else -> year
            }

            cal.set(Calendar.YEAR, year)

            // The day is capped at the month's length. For example, 310220232570 keeps month 2 and
            // year 2023, caps the day at 28 and the time at 23:59, and gives 28.02.2023 23:59.
            day = when {
                day > cal.getActualMaximum(Calendar.DATE) -> cal.getActualMaximum(Calendar.DATE)
                else -> day
            }

            cal.set(Calendar.DAY_OF_YEAR, day)

            hour = when {
                hour < 0 -> 0
                hour > 23 -> 23
                else -> hour
            }

            cal.set(Calendar.HOUR, hour)

            minute = when {
                minute < 0 -> 0
                minute > 59 -> 59
                else -> minute
            }

            cal.set(Calendar.MINUTE, minute)

            formatted = String.format("%02d%02d%04d%02d%02d", day, month, year, hour, minute)
        }

        current = String.format("%s.%s.%s %s:%s",
                formatted.substring(0, 2),
                formatted.substring(2, 4),
                formatted.substring(4, 8),
                formatted.substring(8, 10),
                formatted.substring(10, 12))

        // Cursor goes after the typed digits plus one separator per completed group
        var sel = 0
        var cs = 0

        // Each full group adds its digits and one separator, and the first incomplete group sets
        // sel to the digit count. With 5 digits, groups 2 and 2 fit (sel 4, cs 2) but 4 does not,
        // so sel becomes 5 and the cursor lands at 7, after 12.03.2.
        for (i in groups) {

            if (cleanC.length >= sel + i) {
                sel += i
                cs ++
            } else {
                sel = cleanC.length
                break
            }
        }

        // No separator follows the minutes, so twelve digits give 12 plus 4, which is the end of
        // the 16-character text.
        if (cleanC.length >= ddmmyyyyhhmm.length) cs--

        input.setText(current)
        input.setSelection(sel + cs)
    }


    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable) {}

    companion object {
        /**
         * The pattern matches the dd.MM.yyyy HH:mm shape that onTextChanged writes.
         */
        val FORMATTER = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru", "RU"))
    }
}
