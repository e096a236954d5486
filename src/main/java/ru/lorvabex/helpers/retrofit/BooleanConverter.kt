/*
 * Gson deserializer that turns JSON null, strings, numbers and booleans into a nullable Boolean,
 * rejecting arrays and objects with JsonParseException.
 */
package ru.lorvabex.helpers.retrofit

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

class BooleanConverter : JsonDeserializer<Boolean> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext) =
            when {
                json.isJsonNull -> null
                json !is JsonPrimitive -> throw JsonParseException("Значение не является Boolean")
                // A string is true when it is non-empty and not "0", so "1" and "yes" both give
                // true.
                json.isString -> json.asString.run { !isEmpty() && json.asString != "0" }
                // asInt truncates, so 0.5 becomes 0 and maps to false.
                json.isNumber -> json.asInt != 0
                json.isBoolean -> json.asBoolean
                else -> throw JsonParseException("Значение не является Boolean")
            }
}
