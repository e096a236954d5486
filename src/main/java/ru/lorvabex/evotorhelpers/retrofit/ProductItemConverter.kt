/*
 * Picks the concrete ProductItem subtype from an object's keys: an object with measure or
 * measurePrecision becomes a Product, and any other object a ProductGroup. Null and non-object
 * input deserialize to null.
 */
package ru.lorvabex.evotorhelpers.retrofit

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type
import ru.evotor.framework.inventory.ProductItem

/**
 * Сконвертировать [ProductItem]: объект с measure или measurePrecision считается [ProductItem.Product],
 * иначе [ProductItem.ProductGroup]
 */
internal class ProductItemConverter : JsonDeserializer<ProductItem>, JsonSerializer<ProductItem> {

    /**
     * A bare Gson with no adapters, so groups and products are built and written field by field
     * without re-entering this converter.
     */
    private val GSON = Gson()

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ProductItem? {
        return when {
            json == null -> null
            json !is JsonObject -> null
            json.has("measure") || json.has("measurePrecision") -> {
                // Going through context lets adapters that the calling Gson has for
                // ProductItem.Product apply. The bare GSON is used only when no context is given.
                context?.deserialize<ProductItem.Product>(json, ProductItem.Product::class.java)
                    ?: GSON.fromJson(json, ProductItem.Product::class.java)
            }
            else -> GSON.fromJson(json, ProductItem.ProductGroup::class.java)
        }
    }

    override fun serialize(src: ProductItem?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return when (src) {
            null -> JsonNull.INSTANCE
            is ProductItem.ProductGroup -> GSON.toJsonTree(src)
            is ProductItem.Product -> GSON.toJsonTree(src)
            else -> throw JsonSyntaxException("Сериализация $src не поддерживается.")
        }
    }

}
