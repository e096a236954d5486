/*
 * Retrofit callback that reports each outcome to an optional Callback. A response first goes
 * through throwIfError and then to onSuccess. Errors and network failures go to onError, and
 * onFinish always runs last. Errors the callback does not handle are shown through LogHelper.
 */
package ru.lorvabex.helpers.retrofit

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.toLocalizedString

open class CommonHandler<T>(private val context: Context, private val callback: Callback<T>?) : retrofit2.Callback<T> {
    companion object {
        fun throwIfError(response: Response<*>) {
            if (response.isSuccessful) return
            try {
                // peek reads the error body without consuming it, so ApiException can read it
                // again; a non-JSON body raises JSONException, which is caught so a plain
                // HttpException is thrown instead.
                if (response.errorBody()?.source()?.peek()?.readUtf8()?.let { JSONObject(it) }?.has("message") == true)
                    throw ApiException(response)
            } catch (_: JSONException) {
            }
            throw HttpException(response)
        }
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        try {
            throwIfError(response)
            onSuccess(response.body(), response)
        } catch (e: Exception) {
            onError(e)
        } finally {
            onFinish()
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        try {
            onError(t)
        } finally {
            onFinish()
        }
    }

    protected open fun onSuccess(body: T?, response: Response<T>) {
        callback?.onSuccess(body, response)
    }

    protected fun onError(e: Throwable) {
        // When the callback returns true, nothing is passed to LogHelper.
        if (callback?.onError(e) == true) return
        val message = e.toLocalizedString()
        if (message == null) {
            LogHelper.showException(context, e)
        } else {
            LogHelper.postToastMessage(context, message)
        }
    }

    protected fun onFinish() {
        callback?.onFinish()
    }
}
