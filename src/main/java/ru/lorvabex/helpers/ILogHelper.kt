/*
 * Contract for debug output: it converts throwables, bundles and byte arrays to text and shows
 * them as toasts or alerts. Toast posts default to short duration, and postAlertDialog accepts a
 * null context.
 */
package ru.lorvabex.helpers

import android.content.Context
import android.os.Bundle
import android.widget.Toast

interface ILogHelper {

    fun toString(
        throwable: Throwable
    ): String

    fun toString(
        bundle: Bundle?
    ): String

    fun bytesToHex(bytes: ByteArray): String

    fun showException(context: Context, e: Throwable)

    fun showDebugException(context: Context, e: Throwable)

    fun showBundle(context: Context, bundle: Bundle?)

    fun postToastMessage(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT)

    fun postDebugMessage(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT)

    fun postAlertDialog(context: Context?, message: String)

}
