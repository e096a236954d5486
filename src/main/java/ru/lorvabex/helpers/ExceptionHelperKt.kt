/*
 * Extension functions that turn a throwable into text. toLocalizedString maps parse, API and
 * connectivity errors to fixed messages and returns null for any other type, so callers need a
 * fallback. toDebugString gives the message plus the full stack trace.
 */
package ru.lorvabex.helpers

import com.google.gson.stream.MalformedJsonException
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import ru.lorvabex.helpers.retrofit.ApiException

fun Throwable.toLocalizedString(): String? {
    return when {
        this is MalformedJsonException -> {
            "Полученные данные повреждены: ${this.message}"
        }
        this is ApiException -> {
            "Сервер сообщил об ошибке: ${this.message}"
        }
        // Unknown host and socket timeout share one connection message.
        this is UnknownHostException ||
                this is SocketTimeoutException -> {
            "Не удалось подключиться к серверу. Убедитесь, что на терминале есть доступ в Интернет."
        }
        else -> null
    }
}

fun Throwable.toDebugString(): String {
    return StringBuilder().also { b ->
        b.append(this.message?.let { it + "\r\n" } ?: "")
        val sw: Writer = StringWriter()
        this.printStackTrace(PrintWriter(sw))
        b.append(sw)
    }.toString()
}
