/*
 * Records an uncaught exception in the default shared preferences, shows it on the next launch,
 * and builds error dialogs for API and HTTP failures. init installs a process-wide handler that
 * hands the throwable to logException and then ends the process. showLastException reads the
 * stored JSON back, shows it in an alert and removes the key, so a stored exception is shown once.
 * showExceptionDialog does not touch that store; it only turns a throwable into dialog text.
 */
package ru.lorvabex.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import ru.lorvabex.helpers.dialogs.AlertDialogFragment
import ru.lorvabex.helpers.dialogs.ShortDetailDialogFragment
import ru.lorvabex.helpers.retrofit.ApiException
import ru.lorvabex.helpers.retrofit.Serializer
import retrofit2.HttpException
import kotlin.system.exitProcess

object ExceptionHelper {

    /**
     * logException writes the Gson-serialized throwable under this key, and showLastException
     * reads and clears it.
     */
    private const val PROPERTY_LAST_EXCEPTION = "PROPERTY_LAST_EXCEPTION"

    @JvmStatic
    fun init(context: Context) {
        // This replaces any earlier default handler, and the captured context is kept for the rest
        // of the process. In debug mode the exception is shown through LogHelper before it is
        // saved.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            if (context.isAppInDebugMode) {
                LogHelper.showException(context, e)
            }
            // logException uses commit, which writes synchronously, so the record is on disk
            // before exitProcess(1) ends the process with status 1.
            logException(context, e)
            exitProcess(1)
        }
    }

    fun logException(context: Context, e : Throwable) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        e.printStackTrace()
        preferences
                .edit()
                .putString(PROPERTY_LAST_EXCEPTION, Serializer.GSON.toJson(e))
                .commit()
    }

    @JvmStatic
    fun showLastException(context: Context, fragmentManager: FragmentManager) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // When nothing is stored, getString returns null and Gson's fromJson returns null for a
        // null string, so the elvis return leaves without showing a dialog.
        val e: Throwable = Serializer.GSON.fromJson(preferences.getString(PROPERTY_LAST_EXCEPTION, null), Throwable::class.java) ?: return
        AlertDialogFragment.newInstance("Ошибка", "Во время прошлого сеанса работы произошла ошибка:${"\r\n"}${e.toDebugString()}").show(fragmentManager, null)
        // The process keeps running here, so the asynchronous apply is enough.
        preferences.edit().remove(PROPERTY_LAST_EXCEPTION).apply()
    }

    fun showExceptionDialog(throwable: Throwable, fragmentManager: FragmentManager, title: String? = null) {
        // Lines are joined with CRLF and the title comes first. With a null title the message
        // starts with a line break. For example, an HttpException with code 404 adds a line ending
        // in 404.
        val message: String = StringBuilder().also {sb ->
            title?.let { sb.append(title) }
            when (throwable) {
                is ApiException -> {
                    // The code line is added only when apiCode is not null.
                    throwable.apiCode?.let {
                        sb.append("${"\r\n"}Код ошибки: ${throwable.apiCode}")
                    }
                    throwable.message?.let {
                        sb.append("${"\r\n"}Сообщение: ${throwable.message}")
                    }
                }
                is HttpException -> {
                    sb.append("${"\r\n"}HTTP код: ${throwable.code()}")
                    throwable.message?.let {
                        sb.append("${"\r\n"}Сообщение: ${throwable.message}")
                    }
                }
                else -> {
                    throwable.message?.let {
                        sb.append("${"\r\n"}Сообщение: ${throwable.message}")
                    }
                }
            }
        }.toString()

        // HTTP failures get a detail dialog holding the response headers, a blank line, then the
        // error body. If response() is null, both parts are interpolated as "null".
        if (throwable is HttpException) {
            ShortDetailDialogFragment.getInstance(message, "${throwable.response()?.headers()}${"\r\n${"\r\n"}"}${throwable.response()?.errorBody()?.string()}").show(fragmentManager, null)
        } else {
            AlertDialogFragment.newInstance("Ошибка", message).show(fragmentManager, null)
        }
    }
}
