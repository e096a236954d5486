/*
 * Holds one shared Gson setup with custom adapters for dates, booleans, JSONArray, byte arrays and
 * calendars, plus the instance built from it when the object loads.
 */
package ru.lorvabex.helpers.retrofit

import com.google.gson.GsonBuilder
import org.json.JSONArray
import java.util.Date

object Serializer{
    val GSON_BUILDER = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateTimestampConverter())
        .registerTypeAdapter(Boolean::class.java, BooleanConverter())
        .registerTypeAdapter(java.lang.Boolean::class.java, BooleanConverter())
        .registerTypeAdapter(JSONArray::class.java, JSONArrayConverter())
        .registerTypeAdapter(ByteArray::class.java, ByteArrayConverter())
        .apply { registerTypeAdapterFactory(CalendarAdapterFactory()) }

    val GSON = GSON_BUILDER.create()
}
