package ru.lorvabex.helpers.ui

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import java.util.Calendar

/**
 * Formats digit input as a placeholder-padded date dd.mm.yyyy, like DateTimeInputMask without the
 * time, and rewrites the field text on every change.
 */
class DateInputMask : TextWatcher {
    private val input: EditText
    private var current = ""
    private val ddmmyyyy = "\u0414\u0414\u041c\u041c\u0413\u0413\u0413\u0413"
    private val cal = Calendar.getInstance()
    /**
     * Digits per field: day, month, year; together they match the eight placeholders.
     */
    private val groups = intArrayOf(2, 2, 4)

    constructor(input: EditText) {
        this.input = input
        this.input.addTextChangedListener(this)

        this.input.inputType = InputType.TYPE_CLASS_NUMBER
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // setText below fires this callback again; our own text stops the recursion.
        if (s.toString() == current) return

        // Strips everything but digits, so dots and placeholders go too; e.g. "12.0" followed by
        // placeholders gives "120".
        val clean: String = current.replace("[^\\d.]|\\.".toRegex(), "")
        var cleanC: String = s.toString().replace("[^\\d.]|\\.".toRegex(), "")

        // The same digit count means only a separator or placeholder was deleted, so the last
        // digit is dropped instead.
        if (clean.length == cleanC.length && cleanC.isNotEmpty())
            cleanC = cleanC.substring(0, cleanC.length - 1)

        val formatted: String
        if (cleanC.length < ddmmyyyy.length) {
            // With fewer than eight digits, the placeholders from that index fill the rest, so the
            // substrings below always find eight characters.
            formatted = cleanC + ddmmyyyy.substring(cleanC.length)
        } else {
            // Digits past the eighth are ignored; month and year are clamped, then the day is
            // capped by that month's length.
            val month = cleanC.substring(2, 4).toInt().coerceIn(1, 12)
            val year = cleanC.substring(4, 8).toInt().coerceIn(1900, 2100)
            // Day 1 keeps the date valid while getActualMaximum reads the month's length, leap
            // years included.
            cal.set(year, month - 1, 1)
            val day = cleanC.substring(0, 2).toInt().coerceIn(1, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
            formatted = String.format("%02d%02d%04d", day, month, year)
        }

        current = String.format("%s.%s.%s",
                formatted.substring(0, 2),
                formatted.substring(2, 4),
                formatted.substring(4, 8))

        // Cursor goes after the typed digits plus one separator per completed group
        var sel = 0
        var cs = 0
        // Three digits: sel 2, cs 1, then sel 3, so the cursor is at 4, after "12.0". Eight
        // digits: sel 8, cs 3 less one, so the cursor is at 10, the end.
        for (i in groups) {
            if (cleanC.length >= sel + i) {
                sel += i
                cs++
            } else {
                sel = cleanC.length
                break
            }
        }
        // A full entry has no separator after the last group.
        if (cleanC.length >= ddmmyyyy.length) cs--

        input.setText(current)
        input.setSelection(sel + cs)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable) {}
}
