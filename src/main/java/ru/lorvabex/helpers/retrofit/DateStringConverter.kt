/*
 * Gson adapter that writes Dates as text in the full pattern, with milliseconds and zone offset.
 * It reads only JSON strings in that same pattern. A null Date serializes as JsonNull, and a null
 * element deserializes to null.
 */
package ru.lorvabex.helpers.retrofit

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateStringConverter : JsonSerializer<java.util.Date?>, JsonDeserializer<java.util.Date?> {

    companion object {
        /**
         * Shared SimpleDateFormat instance; it is not thread-safe, so each use locks it.
         */
        private val FULL = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
    }

    override fun serialize(src: Date?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
            if (src != null) JsonPrimitive(synchronized(FULL) { FULL.format(src) }) else JsonNull.INSTANCE

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): java.util.Date? {
        json ?: return null
        val jsonPrimitive = json as? JsonPrimitive
        if (jsonPrimitive != null && jsonPrimitive.isString)
            // Z expects an offset such as +0300, so an offset with a colon or a literal Z suffix
            // fails, and the ParseException propagates unwrapped.
            return synchronized(FULL) { FULL.parse(jsonPrimitive.asString) }
        throw JsonParseException("Не удалось десериализовать значение $json в Date")
    }
}
