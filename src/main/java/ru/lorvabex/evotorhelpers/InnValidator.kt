/*
 * Checks an INN typed into a text field. Empty or non-digit input sets an error on the field and
 * yields null, while valid input clears the error and is returned trimmed.
 */
package ru.lorvabex.evotorhelpers

import com.google.android.material.textfield.TextInputLayout

object InnValidator {
    private val VALID_INN_REGEX = "[0-9]+".toRegex()

    fun validateAndGetInn(textInputLayout: TextInputLayout): String? {
        var inn = textInputLayout.editText?.text?.toString()?.trim()

        if (inn.isNullOrEmpty()) {
            textInputLayout.error = "Введите  ИНН"
            inn = null
        } else if (!VALID_INN_REGEX.matches(inn)) {
            textInputLayout.error = "ИНН может содержать только цифры"
            inn = null
        } else {
            textInputLayout.error = null
        }

        return inn
    }
}
