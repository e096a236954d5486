/*
 * Returns the external cache directory, or the internal cache directory when externalCacheDir is
 * null because external storage is unavailable.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context

object ContextHelper {
    fun getCacheDir(context: Context) = context.externalCacheDir ?: context.cacheDir
}
