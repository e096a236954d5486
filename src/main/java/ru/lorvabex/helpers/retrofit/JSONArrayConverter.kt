/*
 * Gson adapter that converts between org.json JSONArray and Gson trees by round-tripping through
 * JSON text, so fields typed as JSONArray can be mapped.
 */
package ru.lorvabex.helpers.retrofit

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.json.JSONArray
import org.json.JSONException
import java.lang.reflect.Type

class JSONArrayConverter : JsonDeserializer<JSONArray?>, JsonSerializer<JSONArray?> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): JSONArray? {
        if (json == JsonNull.INSTANCE) return null
        return try {
            // A primitive is read as a string that holds JSON, such as "[1,2]", and any other
            // element is re-serialized and reparsed; a parse failure becomes a JsonParseException
            // that keeps the cause.
            if (json.isJsonPrimitive) JSONArray(json.asString) else JSONArray(json.toString())
        } catch (e: JSONException) {
            throw JsonParseException("Не удалось десериализовать объект.", e)
        }
    }

    override fun serialize(src: JSONArray?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        if (src == null) return null
        return JsonParser().parse(src.toString())
    }
}
