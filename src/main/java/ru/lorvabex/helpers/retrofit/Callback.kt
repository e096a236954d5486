/*
 * Listener with no-op defaults; onError returns true to mark the error as handled.
 */
package ru.lorvabex.helpers.retrofit

import retrofit2.Response

interface Callback<T> {
    fun onSuccess(body: T?, response: Response<T>) {}
    fun onError(e: Throwable): Boolean = false
    fun onFinish() {}
}
