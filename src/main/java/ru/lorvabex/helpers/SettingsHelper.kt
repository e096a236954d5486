/*
 * Base for settings classes that read the app's default SharedPreferences, with a getBigDecimal
 * extension for decimals stored as strings.
 */
package ru.lorvabex.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.math.BigDecimal

abstract class SettingsHelper(protected val context: Context) {

    protected val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * A missing key gives the default, while a stored string that is not a number makes the
     * BigDecimal constructor throw NumberFormatException.
     */
    fun SharedPreferences.getBigDecimal(key: String, default: BigDecimal = BigDecimal.ZERO): BigDecimal {
        return getString(key, null)?.let{ BigDecimal(it) } ?: default
    }
}
