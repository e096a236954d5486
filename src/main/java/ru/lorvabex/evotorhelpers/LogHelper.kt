/*
 * Implements ILogHelper by passing every call straight to the shared helpers LogHelper, except
 * showException, which adds reporting of its own. That method may record the throwable in
 * LogDatabase and builds a text headed with this app's and the POS app's versions from
 * PackageHelper. It then prints the stack trace and shows the text as a long toast through this
 * object's own toString and postToastMessage.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import ru.lorvabex.evotorhelpers.log.LogDatabase
import ru.lorvabex.helpers.ILogHelper

object LogHelper : ILogHelper {

    private val delegate = ru.lorvabex.helpers.LogHelper

    override fun showBundle(context: Context, bundle: Bundle?) {
        delegate.showBundle(context, bundle)
    }

    override fun showDebugException(context: Context, e: Throwable) {
        delegate.showDebugException(context, e)
    }

    override fun showException(context: Context, e: Throwable) {
        val packageName = context.packageName

        // The throwable is stored only while LogDatabase.enabled is true; the toast is shown
        // either way.
        if (LogDatabase.enabled) {
            LogDatabase.log(context, e)
        }

        // StringBuilder writes a null version as the text "null", so a missing package still
        // yields, for example, "pkg null (null)" rather than failing.
        val message =
            StringBuilder()
                .append(packageName)
                .append(" ")
                .append(PackageHelper.getVersionName(context, packageName))
                .append(" (")
                .append(PackageHelper.getVersionCode(context, packageName))
                .append(")\r\n")
                .append("EvotorPOS: ")
                .append(PackageHelper.getEvotorPOSVersion(context))
                .append("\r\n\r\n")
                .append(toString(e))
                .toString()

        // Для отладки вывод в консоль
        e.printStackTrace()

        postToastMessage(context, message, Toast.LENGTH_LONG)
    }

    override fun bytesToHex(bytes: ByteArray): String {
        return delegate.bytesToHex(bytes)
    }

    override fun toString(bundle: Bundle?): String {
        return delegate.toString(bundle)
    }

    override fun toString(throwable: Throwable): String {
        return delegate.toString(throwable)
    }

    override fun postAlertDialog(context: Context?, message: String) {
        delegate.postAlertDialog(context, message)
    }

    override fun postDebugMessage(context: Context, message: String, duration: Int) {
        delegate.postDebugMessage(context, message, duration)
    }

    override fun postToastMessage(context: Context, message: String, duration: Int) {
        delegate.postToastMessage(context, message, duration)
    }
}
