@file:JvmName("ThreadHelperKt")

package ru.lorvabex.helpers

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

/**
 * Runs block on the main thread: at once when already there, else posted to the main looper.
 */
fun runOnUiThread(block: () -> Unit) {
    // Compares loopers, not threads. A thread without a looper has null here, so its block is
    // posted.
    if (Looper.myLooper() == Looper.getMainLooper()) block()
    else Handler(Looper.getMainLooper()).post(block)
}

/** Runs the task on the shared thread pool, beside other tasks, instead of the serial executor. */
fun <P, G, R> AsyncTask<P, G, R>.executeParallel(vararg params: P): AsyncTask<P, G, R> =
    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *params)
