/*
 * Bridges org.json JSONObject and Gson trees by going through JSON text in both directions, so a
 * JSONObject field can sit inside a Gson-mapped model.
 */
package ru.lorvabex.evotorhelpers.retrofit

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.json.JSONException
import org.json.JSONObject

/**
 * Конвертер между JSONObject и Gson
 */
class JSONObjectConverter : JsonDeserializer<JSONObject>, JsonSerializer<JSONObject> {

    override fun deserialize(json: JsonElement, typeOfT: Type,
                             context: JsonDeserializationContext): JSONObject? {
        if (json == JsonNull.INSTANCE) {
            return null
        }
        try {
            // A primitive is read as a string holding JSON text, so the string {"a":1} becomes a
            // JSONObject with a=1, while objects are printed and reparsed. Text that is not a JSON
            // object makes JSONObject throw, and that error is rethrown as JsonParseException,
            // which Gson callers handle.
            return if (json.isJsonPrimitive)
                JSONObject(json.asString)
            else
                JSONObject(json.toString())
        } catch (e: JSONException) {
            throw JsonParseException("Не удалось десериализовать объект.", e)
        }

    }

    override fun serialize(src: JSONObject?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        if (src == null) {
            return null
        }
        return JsonParser().parse(src.toString())
    }

}
