/*
 * Turns errors, bundles and bytes into text and shows it as toasts or a dialog. Exception messages
 * start with a header built from the package name, the version name and code from PackageHelper,
 * and the current time, followed by the error text. The debug variant shows this header and text
 * only in debug mode. Toasts are posted to the main looper, so these helpers can be called from
 * any thread.
 */
package ru.lorvabex.helpers

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.Date

object LogHelper : ILogHelper {
    private val hexArray = "0123456789ABCDEF".toCharArray()

    /**
     * Prefers the localized text and falls back to the debug text only when the localized text is
     * null.
     */
    override fun toString(throwable: Throwable): String {
        val localizedMessage = throwable.toLocalizedString()
        if (localizedMessage != null) {
            return localizedMessage
        }
        return throwable.toDebugString()
    }

    override fun showException(context: Context, e: Throwable) {
        val packageName = context.packageName
        val message = toString(e)
        e.printStackTrace()
        postToastMessage(context, "$packageName ${PackageHelper.getVersionName(context, packageName)} (${PackageHelper.getVersionCode(context, packageName)})\r\n${Date()}\r\n\r\n$message", Toast.LENGTH_LONG)
    }

    override fun showDebugException(context: Context, e: Throwable) {
        val packageName = context.packageName
        val message = toString(e)
        e.printStackTrace()
        postDebugMessage(context, "$packageName ${PackageHelper.getVersionName(context, packageName)} (${PackageHelper.getVersionCode(context, packageName)})\r\n${Date()}\r\n\r\n$message", Toast.LENGTH_LONG)
    }

    override fun postDebugMessage(context: Context, message: String, duration: Int) {
        // Outside debug mode the message is dropped and no toast appears.
        if (!context.isAppInDebugMode)
            return

        postToastMessage(context, "${context.packageName}: $message", duration)
    }

    override fun postToastMessage(context: Context, message: String, duration: Int) {
        // Posting to the main looper lets background threads call this. The toast appears later,
        // after the caller has returned.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, duration).show()
        }
    }

    /**
     * Unlike the toast helpers, this shows the dialog directly, so it must be called on the main
     * thread. The button has no listener and only dismisses the dialog.
     */
    override fun postAlertDialog(context: Context?, message: String) {
        AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("Закрыть", null)
                .show()
    }

    override fun toString(bundle: Bundle?): String {
        // A null bundle gives an empty string. Each key becomes "key : value" on its own line,
        // with lines separated by CRLF, and a null value prints as null.
        if (bundle == null) return ""
        return bundle.keySet().joinToString("\r\n") { "$it : ${bundle.get(it)?.toString()}" }
    }

    override fun showBundle(context: Context, bundle: Bundle?) {
        postToastMessage(context, toString(bundle), Toast.LENGTH_SHORT)
    }

    override fun bytesToHex(bytes: ByteArray): String {
        // Each byte becomes two uppercase hex digits: -1 masks to 255 and gives "FF", and 10 gives
        // "0A".
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            val v: Int = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

}
