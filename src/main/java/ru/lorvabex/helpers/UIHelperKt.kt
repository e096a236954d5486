/*
 * Small view helpers that show or hide the soft keyboard through InputMethodManager and read
 * EditText contents as trimmed text, a nullable string, a BigDecimal or an Int. Blank or
 * unparsable input gives null instead of throwing.
 */
@file:JvmName("UIHelperKt")

package ru.lorvabex.helpers

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.math.BigDecimal

/**
 * When nothing has focus, a new View stands in so there is still a receiver for hideKeyboard.
 */
inline fun Activity.hideKeyboard() {
    (this.currentFocus ?: View(this)).hideKeyboard()
}

inline fun View.showKeyboard() {
    // The keyboard is requested only if the view actually took focus.
    if (this.requestFocus()) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(this.windowToken, 0)
}

/**
 * For example, "  42 " gives "42", while "   " gives null.
 */
val EditText.textOrNull: String?
    get() = cleanText.takeIf { it.isNotBlank() }

val EditText.cleanText: String
    get() = text.toString().trim()

inline fun EditText.setErrorWithFocus(error: String) {
    this.error = error
    this.requestFocus()
}

inline fun getBigDecimalOrNull(editText: EditText): BigDecimal? =
    editText.cleanText.toBigDecimalOrNull()

inline val EditText.intValueOrNull: Int?
    get() = this.textOrNull?.toIntOrNull()
