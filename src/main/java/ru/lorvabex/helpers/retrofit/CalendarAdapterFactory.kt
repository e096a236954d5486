/*
 * Gson factory that supplies one shared Calendar adapter. Writing formats the instant with the
 * full pattern. Reading accepts 13-digit epoch milliseconds or three text layouts chosen by
 * length. All calls share three SimpleDateFormat instances, and each use locks its own one.
 */
package ru.lorvabex.helpers.retrofit

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarAdapterFactory : TypeAdapterFactory {
    /**
     * Returning null tells Gson to look for another adapter; the unchecked cast relies on the
     * isAssignableFrom check.
     */
    override fun <T : Any?> create(gson: Gson?, type: TypeToken<T>): TypeAdapter<T>? =
            if (Calendar::class.java.isAssignableFrom(type.rawType)) ADAPTER as TypeAdapter<T> else null

    companion object {
        /**
         * These formatters are shared across calls; SimpleDateFormat keeps mutable state, so
         * each use locks its formatter.
         */
        private val FULL = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        private val MYSQL_DATE = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        private val ZIPPED_DATE = SimpleDateFormat("ddMMyyyy", Locale.US)

        private val ADAPTER = object : TypeAdapter<Calendar>() {
            @Throws(IOException::class)
            override fun write(out: JsonWriter, value: Calendar?) {
                if (value == null) {
                    out.nullValue()
                } else {
                    // Z writes the zone offset, such as +0300, so read can parse this text again
                    // with FULL.
                    out.value(synchronized(FULL) { FULL.format(Date(value.timeInMillis)) })
                }
            }

            @Throws(IOException::class)
            override fun read(reader: JsonReader): Calendar? {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return null
                }

                val valueString = reader.nextString()
                // Epoch milliseconds are recognised only as 13 digits ending in 000, e.g.
                // "1234567890000"; other strings fall through to the length checks.
                if (TextUtils.isDigitsOnly(valueString) && valueString.length == 13 && valueString.endsWith("000")) {
                    val c = Calendar.getInstance()
                    c.timeInMillis = valueString.toLong()
                    return c
                }
                // An 8-character string uses ddMMyyyy and a 10-character one uses yyyy-MM-dd; any
                // other length uses the full pattern, and a mismatch throws ParseException.
                val date = when (valueString.length) {
                    8 -> synchronized(ZIPPED_DATE) { ZIPPED_DATE.parse(valueString) }
                    10 -> synchronized(MYSQL_DATE) { MYSQL_DATE.parse(valueString) }
                    else -> synchronized(FULL) { FULL.parse(valueString) }
                }
                if (date == null) {
                    throw JsonParseException("Не удалось десериализовать значение $valueString в Calendar")
                }
                val c = Calendar.getInstance()
                c.time = date
                return c
            }
        }
    }
}
