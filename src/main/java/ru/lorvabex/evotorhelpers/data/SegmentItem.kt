/*
 * Represents a catalogue entry (a product or a group) by its UUID, with an optional stored name,
 * and reads lists of such entries from JSON through Gson, where the "group" key fills isGroup. The
 * name, product, group and sale position are looked up in InventoryService by UUID on each call,
 * so no result is cached. Equality and hashing use the UUID alone.
 */
package ru.lorvabex.evotorhelpers.data

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import java.util.UUID
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotorhelpers.api.InventoryService
import ru.lorvabex.evotorhelpers.retrofit.Serializer

public open class SegmentItem(
    public val uuid: String,
    public val name: String?,
    @SerializedName("group") public val isGroup: Boolean
) {

    /**
     * A null product gives an item with an empty UUID and an empty name, and it is always marked
     * as not a group.
     */
    public constructor(product: ProductItem.Product?) : this(product?.uuid.orEmpty(), product?.name.orEmpty(), false)

    /**
     * Throws when the position has no product UUID. The name is kept even if null, and getName
     * then falls back to the inventory lookup.
     */
    public constructor(position: Position) : this(
        position.productUuid ?: throw RuntimeException("Идентификатор товара не может быть пустым."),
        position.name,
        false
    )

    /**
     * @param context Контекст, необходим для получения дополнительной информации по UUID. Если name не заполнен.
     * @return Наименование элемента позиции.
     */
    public fun getName(context: Context): String? {
        // The inventory is queried only when no name is stored. It yields null if the UUID is
        // unknown or belongs to a group, since toProduct casts to Product.
        return name ?: toProduct(context)?.name
    }

    override fun hashCode(): Int = uuid.hashCode()

    /**
     * Two items with the same UUID are equal even if their names or isGroup differ, so sets and
     * maps collapse them into one entry, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is SegmentItem) return false
        return uuid == other.uuid
    }

    public fun toProduct(context: Context): ProductItem.Product? {
        val product = InventoryService.getProductByUuid(context, uuid)
        return product as? ProductItem.Product
    }

    /**
     * The same lookup as toProduct, but it keeps only groups, so for any UUID at most one of the
     * two returns non-null.
     */
    public fun toGroup(context: Context): ProductItem.ProductGroup? {
        val product = InventoryService.getProductByUuid(context, uuid)
        return product as? ProductItem.ProductGroup
    }

    /**
     * A known product gives a position for quantity one built from the catalogue. Otherwise a
     * free-price position is built with a fresh random position UUID, this item's UUID as the
     * product UUID, price zero and quantity one.
     */
    public open fun toPosition(context: Context): Position {
        var position = toProduct(context)?.let { product ->
            Position.Builder.newInstance(product, BigDecimal.ONE)
                .build()
        }
        if (position == null) {
            position = Position.Builder.newInstance(
                /* positionUuid = */ UUID.randomUUID().toString(),
                /* productUuid = */ uuid,
                /* name = */ name ?: "Позиция по свободной цене",
                /* measure = */ Measure("дроб", 3, 255),
                /* priceWithDiscountPosition = */ BigDecimal.ZERO,
                /* quantity = */ BigDecimal.ONE
            )
                .build()
        }
        return position
    }

    override fun toString(): String {
        return name ?: uuid
    }

    public companion object {

        @JvmStatic
        public fun parseJsonSegmentItems(jsonArray: String): MutableList<SegmentItem> {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // SegmentItem objects rather than maps.
            return Serializer.GSON.fromJson(jsonArray, object : TypeToken<MutableList<SegmentItem>>() {}.type)
        }

    }

}
