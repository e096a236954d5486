/*
 * Sends a Resource to callbacks that subclasses can override. loading is called first with whether
 * the status is LOADING, and then success gets non-null data. A ResourceException goes to
 * error(String), which posts a toast of its message, and any other throwable goes to
 * error(Throwable). After a success or error, if done() returns true, the resource is marked and
 * later deliveries of it are ignored.
 */
package ru.lorvabex.helpers.livedata

import android.content.Context
import androidx.lifecycle.Observer
import ru.lorvabex.helpers.LogHelper

abstract class ResourceObserver<T>(private val context: Context) : Observer<Resource<out T>> {

    override fun onChanged(t: Resource<out T>) {
        // The id is the class name, so all instances of one observer class share the same mark.
        val id = this::class.java.toString()
        if (t.isProcessed(id)) {
            return
        } else {
            loading(
                t.status == Resource.Status.LOADING,
                t.progress,
                t.message
            )
        }

        when (t.status) {
            Resource.Status.SUCCESS -> {
                t.data?.let(::success)
            }
            Resource.Status.ERROR -> {
                (t.throwable as? ResourceException)?.also {
                    error(it.toString())
                } ?: t.throwable?.also(::error)
            }
            Resource.Status.LOADING -> {
                return
            }
        }

        if (done()) t.processed(this::class.java.toString())
    }

    open fun loading(isLoading: Boolean, progress: Int?, message: String?) {}

    open fun success(data: T) {}

    open fun error(e: Throwable) {
        LogHelper.showException(context, e)
    }

    open fun error(message: String) {
        LogHelper.postToastMessage(context, message)
    }

    open fun done() = false
}
