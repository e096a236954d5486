/*
 * An exception that keeps an error code and an optional Bundle. toString prints the message, a
 * code line and, after a blank line, the bundle's text.
 */
package ru.lorvabex.evotorhelpers

import android.os.Bundle
import ru.lorvabex.helpers.toStringEx

class EvotorException(val code: Int, message: String, val data: Bundle?) : Exception(message) {
    override fun toString(): String {
        return "$message" +
                "\r\nКод ошибки: $code" +
                "\r\n\r\n${if (data == null) "" else data.toStringEx() ?: ""}"
    }
}
