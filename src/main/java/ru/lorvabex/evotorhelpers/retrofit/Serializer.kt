package ru.lorvabex.evotorhelpers.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONObject
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.position.Mark
import ru.evotor.framework.receipt.position.SettlementMethod
import ru.lorvabex.evotorhelpers.data.SegmentItem

/**
 * Extends the shared builder from ru.lorvabex.helpers with converters for cash-register types; GSON
 * is built once from it.
 */
object Serializer {
    /**
     * Билдер GSON
     */
    val GSON_BUILDER: GsonBuilder = ru.lorvabex.helpers.retrofit.Serializer.GSON_BUILDER
            .registerTypeAdapter(SettlementMethod::class.java, SettlementMethodConverter())
            .registerTypeAdapter(JSONObject::class.java, JSONObjectConverter())
            .registerTypeAdapter(Receipt::class.java, ReceiptConverter())
            .registerTypeAdapter(Mark::class.java, MarkConverter())
            .registerTypeAdapter(SegmentItem::class.java, SegmentItemConverter())
            .registerTypeAdapter(ProductItem::class.java, ProductItemConverter())
            .registerTypeAdapter(ProductItem.Product::class.java, ProductConverter())

    /**
     * Сам GSON
     */
    @JvmField
    val GSON: Gson = GSON_BUILDER.create()
}
