/*
 * Maps named field kinds to an Android input type and, for date and time kinds, a mask watcher
 * class. apply sets the input type first and then builds the watcher reflectively with the
 * EditText. It relies on the watcher's constructor to register itself and keeps no reference to
 * the built instance. Each type-prefixed entry repeats the values of an earlier entry of the same
 * kind.
 */
package ru.lorvabex.helpers.ui

import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import java.lang.reflect.InvocationTargetException

enum class FieldType(val inputType: Int, private val watcherClass: Class<out TextWatcher>?) {
    text(InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, null),
    textPerson(InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME, null),
    number(InputType.TYPE_CLASS_NUMBER, null),
    numberSigned(InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_SIGNED, null),
    numberDecimal(InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_DECIMAL, null),
    numberDecimalSigned(InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_DECIMAL or
            InputType.TYPE_NUMBER_FLAG_SIGNED, null),
    phone(InputType.TYPE_CLASS_PHONE, null),
    email(InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null),
    /**
     * apply passes the EditText as the only constructor argument, so any watcher class listed here
     * needs a public constructor of exactly that shape.
     */
    textDateTime(InputType.TYPE_CLASS_DATETIME or
            InputType.TYPE_DATETIME_VARIATION_NORMAL, DateTimeInputMask::class.java),
    textDate(InputType.TYPE_CLASS_DATETIME or
            InputType.TYPE_DATETIME_VARIATION_DATE, DateInputMask::class.java),
    textTime(InputType.TYPE_CLASS_DATETIME or
            InputType.TYPE_DATETIME_VARIATION_TIME, TimeInputMask::class.java),
    /**
     * 0 is InputType.TYPE_NULL, and this entry has no watcher.
     */
    radio(0, null),
    typePhone(InputType.TYPE_CLASS_PHONE, null),
    typeDate(InputType.TYPE_CLASS_DATETIME or
            InputType.TYPE_DATETIME_VARIATION_DATE, DateInputMask::class.java),
    typeText(InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, null),
    typeTextPerson(InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME, null),
    typeTextEmail(InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null),
    typeNumber(InputType.TYPE_CLASS_NUMBER, null),
    typeTime(InputType.TYPE_CLASS_DATETIME or
            InputType.TYPE_DATETIME_VARIATION_TIME, TimeInputMask::class.java),
    typeDateTime(InputType.TYPE_CLASS_DATETIME or
            InputType.TYPE_DATETIME_VARIATION_NORMAL, DateTimeInputMask::class.java);


    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun apply(editText: EditText) {
        // The mask constructors shown then replace this value with TYPE_CLASS_NUMBER, so for
        // textDateTime, textTime and their type-prefixed twins the datetime class does not stay in
        // effect.
        editText.inputType = inputType

        (watcherClass?.constructors?.firstOrNull()?.newInstance(editText) as? TextWatcher)
    }
}
