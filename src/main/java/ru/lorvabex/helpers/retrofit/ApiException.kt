/*
 * Wraps a non-successful Retrofit response whose error body is a JSON object and exposes its code,
 * data and message fields; the body is read through peek, so its stream is not consumed.
 */
package ru.lorvabex.helpers.retrofit

import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

class ApiException(response: Response<*>) : HttpException(response) {
    val body = requireNotNull(response.errorBody()?.source()?.peek()?.readUtf8()?.let { JSONObject(it) })
    /**
     * optInt gives 0 for a missing or non-numeric code, so 0 is reported as null.
     */
    val apiCode = body.optInt("code").let { if (it != 0) it else null }
    val data = body.optJSONObject("data")

    override val message: String
        get() = body.getString("message")

    override fun toString(): String = StringBuilder("Ошибка сервера").apply {
        apiCode?.let { append("\r\nКод ошибки: $it") }
        message?.let { append("\r\nСообщение: $it") }
    }.toString()
}
