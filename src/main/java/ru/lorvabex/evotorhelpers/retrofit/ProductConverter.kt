/*
 * Converts inventory products to JSON with their measure flattened into measureName and
 * measurePrecision. When a payload has no measure object, it rebuilds one from those fields. Both
 * directions go through PseudoProductItem, a plain holder that mirrors the product constructor's
 * arguments plus the two flat fields, so Gson reflects over it rather than over
 * ProductItem.Product.
 */
package ru.lorvabex.evotorhelpers.retrofit

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type
import java.math.BigDecimal
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.lorvabex.evotorhelpers.ReceiptsHelper

/**
 * Если в сериализованной версии продукта нет измерения, оно собирается
 * из measureName и measurePrecision (точность по умолчанию 3)
 * <br>
 * Логика [PositionConverter]
 */
internal class ProductConverter : JsonDeserializer<ProductItem.Product>, JsonSerializer<ProductItem.Product> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ProductItem.Product {
        val pseudoProduct = context.deserialize<PseudoProductItem>(json, PseudoProductItem::class.java)
        // measure is declared non-null, but Gson fills fields reflectively and leaves it null when
        // the JSON lacks it, which is the case this check catches. Without measureName the name is
        // an empty string, and without measurePrecision the precision is 3.
        val measure = if (pseudoProduct.measure != null) {
            pseudoProduct.measure
        } else {
            Measure(
                    pseudoProduct._measureName ?: "",
                    pseudoProduct._measurePrecision ?: 3,
                    ReceiptsHelper.measureNameToCode(pseudoProduct._measureName ?: "")
            )
        }
        // Arguments are passed by position, so their order must stay in step with the
        // ProductItem.Product constructor. The flat measure fields are dropped here because
        // measure now carries them.
        return ProductItem.Product(
                pseudoProduct.uuid, pseudoProduct.parentUuid, pseudoProduct.code,
                pseudoProduct.name, pseudoProduct.taxNumber, pseudoProduct.type,
                pseudoProduct.price, pseudoProduct.costPrice, pseudoProduct.quantity,
                pseudoProduct.description, measure, pseudoProduct.alcoholByVolume,
                pseudoProduct.alcoholProductKindCode, pseudoProduct.tareVolume,
                pseudoProduct.classificationCode, pseudoProduct.allowPartialRealization,
                pseudoProduct.isExcisable, pseudoProduct.isAgeLimited
        )
    }

    override fun serialize(src: ProductItem.Product, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // The measure object is still serialized next to its flattened name and precision, so the
        // output carries both forms.
        return context.serialize(PseudoProductItem(src, src.measure.name, src.measure.precision))
    }

    internal class PseudoProductItem(
            val uuid: String,
            val parentUuid: String?,
            val code: String?,
            val name: String,
            val taxNumber: TaxNumber,
            val type: ProductType,
            val price: BigDecimal,
            val costPrice: BigDecimal?,
            val quantity: BigDecimal,
            val description: String?,
            val measure: Measure,
            val alcoholByVolume: BigDecimal?,
            val alcoholProductKindCode: Long?,
            val tareVolume: BigDecimal?,
            val classificationCode: String?,
            val allowPartialRealization: ProductItem.AllowPartialRealization?,
            val isExcisable: Boolean?,
            val isAgeLimited: Boolean?,
            @SerializedName("measureName") val _measureName: String?,
            @SerializedName("measurePrecision") val _measurePrecision: Int?
    ) {
        /**
         * Copies every product field in the primary constructor's order and appends the measure
         * name and precision given by the caller.
         */
        constructor(product: ProductItem.Product, measureName: String?, measurePrecision: Int?): this(product.uuid, product.parentUuid,
                product.code, product.name, product.taxNumber, product.type, product.price, product.costPrice, product.quantity, product.description, product.measure,
                product.alcoholByVolume, product.alcoholProductKindCode, product.tareVolume, product.classificationCode,
                product.allowPartialRealization, product.isExcisable, product.isAgeLimited, measureName, measurePrecision)
    }

}
