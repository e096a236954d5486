/*
 * Builds a TimeInputMask, which registers itself as the receiver's watcher.
 */
@file:JvmName("TimeInputMaskKt")

package ru.lorvabex.helpers.ui

import android.widget.EditText

fun EditText.toTimeField() {
    TimeInputMask(this)
}
