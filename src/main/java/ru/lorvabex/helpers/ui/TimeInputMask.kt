/*
 * Does for an HH:MM time what DateTimeInputMask does for a full date and time. It registers itself
 * as the watcher and forces a numeric keyboard. On each edit it rebuilds the text from its digits,
 * clamping a full four-digit entry to at most 23:59 and padding a partial one with template
 * characters. Unlike DateTimeInputMask, clean holds the new digits and cleanC the previous ones.
 */
package ru.lorvabex.helpers.ui

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import java.util.Calendar

class TimeInputMask : TextWatcher {
    private val input: EditText
    private var current = ""
    /**
     * Four-character template for untyped digit slots, where a length of 4 is a full entry.
     */
    private val hhmm = "\u0427\u0427\u041c\u041c"
    private val cal = Calendar.getInstance()

    constructor(input: EditText) {
        this.input = input
        this.input.addTextChangedListener(this)

        this.input.inputType = InputType.TYPE_CLASS_NUMBER
    }


    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        if (s.toString() == current) return

        var clean: String = s.toString().replace("[^\\d.]|\\.".toRegex(), "")
        var cleanC: String = current.replace("[^\\d.]|\\.".toRegex(), "")

        val cl = clean.length
        // The cursor starts at the digit count and gains one for the colon once two digits exist;
        // for example, 3 digits give 4, after 12:3.
        var sel = cl

        // One extra position for the separator after each full group of two digits
        var i = 2
        while (i <= cl && i < hhmm.length) {
            sel++
            i += 2
        }

        // Unchanged digits mean only the colon or a template character was deleted, so the text
        // comes back the same and the cursor steps back one.
        if (clean == cleanC) sel--


        if (clean.length < hhmm.length) {
            clean += hhmm.substring(clean.length)
        } else {

            // Only the first four digits count; for example, 2575 becomes 23:59.
            var hour: Int = clean.substring(0, 2).toInt()
            var minute: Int = clean.substring(2, 4).toInt()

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

            clean = String.format("%02d%02d", hour, minute)
        }

        clean = String.format("%s:%s",
                clean.substring(0, 2),
                clean.substring(2, 4))

        // An empty field with no digit change reaches here with sel at -1, which this turns into
        // 0.
        sel = if (sel < 0) 0 else sel

        current = clean

        input.setText(current)
        // sel passes the end when more than four digits are typed (6 digits give 7), so it is
        // capped at the 5-character length.
        input.setSelection(if(sel >= current.length) current.length else sel)

    }


    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable) {}
}
