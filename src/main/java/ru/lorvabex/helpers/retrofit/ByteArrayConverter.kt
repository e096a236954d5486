/*
 * Gson adapter that maps byte arrays to and from Base64 text with Android's Base64 DEFAULT flags;
 * reading requires a JSON string, and writing emits JSON null for a null array.
 */
package ru.lorvabex.helpers.retrofit

import android.util.Base64
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class ByteArrayConverter : JsonDeserializer<ByteArray>, JsonSerializer<ByteArray> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ByteArray {
        json ?: throw JsonParseException("Значение не должно быть null")
        if (json !is JsonPrimitive || !json.isString)
            throw JsonParseException("Значение должно быть строкой.")
        // Malformed Base64 makes decode throw IllegalArgumentException, which is not wrapped as
        // JsonParseException.
        return Base64.decode(json.asString, Base64.DEFAULT)
    }

    override fun serialize(src: ByteArray?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        if (src == null)
            return JsonNull.INSTANCE
        // DEFAULT flags wrap output at 76 characters and add a trailing newline, so encoded
        // strings contain line breaks.
        return JsonPrimitive(Base64.encodeToString(src, Base64.DEFAULT))
    }

}
