/*
 * Holds an external order as Gson reads it from JSON. Each field names its JSON key with
 * SerializedName, so renaming a Kotlin property leaves the wire format unchanged. An order carries
 * its contacts, a list of PositionDraft lines and a State.
 */
package ru.lorvabex.evotor.restaurant.modules.extorders.domain

import com.google.gson.annotations.SerializedName

import java.math.BigDecimal
import java.util.Date

import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.TaxNumber

class ExtOrder(
    @SerializedName("uuid") val uuid: String,
    @SerializedName("id") val id: String,
    @SerializedName("number") val number: Int,
    @SerializedName("contacts") val contacts: Contacts,
    @SerializedName("createdAt") val createdAt: Date,
    @SerializedName("updatedAt") val updatedAt: Date,
    @SerializedName("positions") val positions: List<PositionDraft>,
    @SerializedName("state") val state: State,
    @SerializedName("comment") val comment: String?
) {
    class Contacts(
        @SerializedName("phone") val phone: String,
        @SerializedName("email") val email: String?
    )

    /**
     * One order line. Its keys start with product_ except position, price, priceWithDiscount and
     * quantity. Money and quantity use BigDecimal, and productUuid, productCode and productTax are
     * nullable.
     */
    class PositionDraft(
        @SerializedName("position") val position: Int,
        @SerializedName("product_uuid") val productUuid: String?,
        @SerializedName("product_name") val productName: String,
        @SerializedName("product_code") val productCode: String?,
        @SerializedName("product_measureName") val productMeasureName: String,
        @SerializedName("product_measurePrecision") val productMeasurePrecision: Int,
        @SerializedName("product_type") val productType: ProductType,
        @SerializedName("product_tax") val productTax: TaxNumber?,
        @SerializedName("price") val price: BigDecimal,
        @SerializedName("priceWithDiscount") val priceWithDiscount: BigDecimal,
        @SerializedName("quantity") val quantity: BigDecimal
    )

    /**
     * Each constant is written and read as its lowercase SerializedName value. For example, "paid"
     * becomes PAID.
     */
    enum class State {
        @SerializedName("new")
        NEW,
        @SerializedName("paid")
        PAID,
        @SerializedName("done")
        DONE,
        @SerializedName("canceled")
        CANCELED
    }
}
