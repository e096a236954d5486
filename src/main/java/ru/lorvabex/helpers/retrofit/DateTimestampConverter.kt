/*
 * Gson adapter that writes Dates as whole Unix seconds. It reads seconds from numbers or all-digit
 * strings, or reads text in three layouts chosen by its length. Other JSON kinds and other lengths
 * are rejected with JsonParseException.
 */
package ru.lorvabex.helpers.retrofit

import android.text.TextUtils
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateTimestampConverter : JsonDeserializer<java.util.Date?>, JsonSerializer<java.util.Date> {

    companion object {
        private val FULL = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        private val MYSQL_DATE = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        private val ZIPPED_DATE = SimpleDateFormat("ddMMyyyy", Locale.US)
    }

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): java.util.Date? {
        val jsonPrimitive = json as? JsonPrimitive
        if (jsonPrimitive == null) throw JsonParseException("Не удалось десериализовать значение $json в Date")
        if (jsonPrimitive.isNumber) {
            // Seconds are scaled to milliseconds: 1700 becomes Date(1700000).
            return Date(jsonPrimitive.asLong * 1000)
        }
        if (!jsonPrimitive.isString) throw JsonParseException("Не удалось десериализовать значение $json в Date")
        val valueString = jsonPrimitive.asString
        if (TextUtils.isDigitsOnly(valueString)) {
            // asLong on a string primitive parses its text, so "1500" gives the same Date as the
            // number 1500.
            return Date(jsonPrimitive.asLong * 1000)
        }
        return when (valueString.length) {
            8 -> synchronized(ZIPPED_DATE) { ZIPPED_DATE.parse(valueString) }
            10 -> synchronized(MYSQL_DATE) { MYSQL_DATE.parse(valueString) }
            // 28 is the length of the full pattern's output: 10 for the date, 1 for T, 8 for the
            // time, 4 for .SSS and 5 for an offset like +0300.
            28 -> synchronized(FULL) { FULL.parse(valueString) }
            else -> throw JsonParseException("Не удалось десериализовать значение $json в Date")
        }
    }

    override fun serialize(src: java.util.Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            JsonPrimitive(src.time / 1000)
}
