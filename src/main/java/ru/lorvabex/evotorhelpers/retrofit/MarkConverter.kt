/*
 * Maps Mark values to and from JSON. A raw mark travels as a bare string and a mark by fiscal tags
 * as an object with productCode, while deserialization also accepts an object that wraps the raw
 * string in value.
 */
package ru.lorvabex.evotorhelpers.retrofit

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type
import ru.evotor.framework.receipt.position.Mark

/**
 * Сериализация и десериализация марок [Mark]
 */
internal class MarkConverter: JsonDeserializer<Mark>, JsonSerializer<Mark> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Mark? {
        if (json == null) return null
        if (json.isJsonNull) return null
        if (json.isJsonPrimitive) return Mark.RawMark(json.asString)
        if (!json.isJsonObject) throw JsonSyntaxException("Десериализация $json не поддерживается.")
        val jsonObject = json.asJsonObject
        // An empty object means no mark. If value and productCode are both present, value wins,
        // and an object with neither is rejected.
        if (jsonObject.size() == 0) return null
        if (jsonObject.has("value")) return Mark.RawMark(jsonObject.getAsJsonPrimitive("value").asString)
        if (jsonObject.has("productCode")) return Mark.MarkByFiscalTags(jsonObject.getAsJsonPrimitive("productCode").asString)
        throw JsonSyntaxException("Десериализация $json не поддерживается.")
    }

    /**
     * The when has no else branch, so it compiles only while null, RawMark and MarkByFiscalTags
     * cover every Mark case.
     */
    override fun serialize(src: Mark?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? = when (src) {
        null -> JsonNull.INSTANCE
        is Mark.RawMark -> JsonPrimitive(src.value)
        is Mark.MarkByFiscalTags -> GSON.toJsonTree(src)
    }

    companion object {
        /**
         * A fresh Gson has no adapters, so MarkByFiscalTags is written from its fields and
         * serialize is not re-entered.
         */
        private val GSON = Gson()
    }

}
