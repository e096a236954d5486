/*
 * Wraps one HttpURLConnection for a single GET request with Basic authentication. The connection
 * object is made at construction, but nothing is sent until open(), which must run before
 * inputStream, responseCode or getHeader are read. open() throws a Retrofit HttpException that
 * carries the error body for any status of 400 or above. close() disconnects and ignores any
 * failure.
 */
package ru.lorvabex.helpers.net

import android.util.Base64

import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.io.readText
import kotlin.text.Charsets

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response

class HttpClient(val url: URL, val username: String? = null, val password: String? = null) : AutoCloseable {
    companion object {
        private const val TIMEOUT = 10000
    }

    private val connection = url.openConnection() as HttpURLConnection

    val inputStream: InputStream get() = connection.inputStream
    val responseCode: Int get() = connection.responseCode

    fun open() {
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:47.0) Gecko/20100101 Firefox/47.0")

        // Credentials are always sent; with no username and password this encodes just ":".
        // Base64.NO_WRAP keeps the value on a single line with no trailing newline.
        val base64Credentials = Base64.encodeToString(
            "${ username ?: "" }:${ password ?: "" }".toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )

        connection.setRequestProperty(
            "Authorization",
            "Basic $base64Credentials"
        )

        connection.requestMethod = "GET"

        connection.doInput = true
        // TIMEOUT is in milliseconds, so connecting and each read may each wait up to 10 seconds.
        connection.connectTimeout = TIMEOUT
        connection.readTimeout = TIMEOUT

        connection.connect()

        if (responseCode >= 400) {
            // The error body is read from errorStream as UTF-8 and wrapped with the server's
            // content type, which is null when the header is absent. This lets callers handle it
            // like any other Retrofit HTTP error.
            val errorCode = responseCode
            val body = ResponseBody.create(
                connection.contentType?.toMediaTypeOrNull(),
                InputStreamReader(connection.errorStream, Charsets.UTF_8).readText()
            )

            throw HttpException(Response.error<Any>(errorCode, body))
        }
    }

    fun getHeader(name: String) = connection.getHeaderField(name)

    override fun close() {
        try {
            connection.disconnect()
        } catch (e: Exception) {
        }
    }
}
