/*
 * Writes a SegmentItem as just its uuid string, and reads one back either from that bare string or
 * from an object with uuid, name and group keys. A round trip therefore drops name and resets
 * isGroup to false.
 */
package ru.lorvabex.evotorhelpers.retrofit

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import ru.lorvabex.evotorhelpers.data.SegmentItem

/**
 * Конвертер для [SegmentItem].
 */
class SegmentItemConverter : JsonSerializer<SegmentItem>, JsonDeserializer<SegmentItem> {
    override fun serialize(src: SegmentItem?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        if (src == null) {
            return JsonNull.INSTANCE
        }

        return JsonPrimitive(src.uuid)
    }

    /**
     * In the object form uuid is required, name may be absent and a missing group means false.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): SegmentItem {
        when (json) {
            null -> throw JsonParseException("Объект класса SegmentItem не может быть равен null.")
            is JsonObject -> return SegmentItem(
                    uuid = json["uuid"].asString,
                    name = json["name"]?.asString,
                    isGroup = json["group"]?.asBoolean ?: false
            )
            is JsonPrimitive -> {
                when {
                    // A bare string such as "abc" becomes SegmentItem(uuid = "abc", name = null,
                    // isGroup = false).
                    json.isString -> return SegmentItem(uuid = json.asString, name = null, isGroup = false)
                }
            }
        }

        // Numbers, booleans, arrays and JSON null elements all end here.
        throw JsonParseException("Не удается десериализовать объект SegmentItem из $json")
    }
}
