/*
 * Keeps one order line (product data, full and discounted price, quantity, printed quantity,
 * measure, alcohol data, mark, barcode and nested modifiers) and converts it between SQLite rows,
 * JSON objects and receipt Position objects. Rows are read by the private cursor constructor in
 * COLUMNS order and written by toContentValues, while JSON goes through toJson and the JSONObject
 * constructor. toPosition builds the receipt line from a stored Position snapshot when there is
 * one, and otherwise from a catalog product that getProduct fetches once and caches. The companion
 * object owns the schema, its queries and the stepwise upgrade of older tables.
 */
package ru.lorvabex.evotor.restaurant.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import java.util.UUID
import kotlin.collections.joinToString
import org.json.JSONObject
import ru.evotor.framework.calculator.MoneyCalculator
import ru.evotor.framework.inventory.InventoryApi
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.ExtraKey
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.receipt.position.Mark
import ru.evotor.framework.receipt.position.SettlementMethod
import ru.lorvabex.evotor.restaurant.Constants
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.extra.PositionExtra
import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder
import ru.lorvabex.evotor.restaurant.utils.new_
import ru.lorvabex.evotorhelpers.ReceiptsHelper
import ru.lorvabex.evotorhelpers.setProductType
import ru.lorvabex.evotorhelpers.toBuilder
import ru.lorvabex.helpers.data.BaseEntity
import ru.lorvabex.helpers.data.getBigDecimal
import ru.lorvabex.helpers.isZero
import ru.lorvabex.helpers.sum

/**
 * Equality and hash code use only uuid, so a copy made by the quantity-taking copy constructor,
 * which keeps the uuid, counts as the same position in lists and sets.
 */
class OrderPosition: BaseEntity {

    var orderUuid: String? = null
    var productUuid: String? = null
        private set
    var productCode: String? = null
        private set
    var productName: String = "Позиция по свободной цене"
        private set
    var productPrice: BigDecimal = BigDecimal.ZERO
    /**
     * The setter clamps negative values to zero, also when the constructors assign it, so a
     * computed -5.00 is stored as 0. In the table the value is kept as whole hundredths.
     */
    var productPriceWithDiscount: BigDecimal = BigDecimal.ZERO
        set(value) {
            if (value < BigDecimal.ZERO) {
                field = BigDecimal.ZERO
            } else {
                field = value
            }
        }

    /**
     * The JVM accessor names are changed so that the explicit getQuantity and setQuantity
     * functions further down can exist next to the property accessors.
     */
    @get:JvmName("quantityValue") @set:JvmName("quantityValue") var quantity: BigDecimal = BigDecimal.ONE
    /**
     * Modifiers are nested lines whose owner points back at this position; addModificator,
     * removeModificator and updateModificatorsOwner keep that link in step with list membership.
     */
    val modificators = arrayListOf<PositionModificator>()
    var taxNumber: TaxNumber? = null
        private set
    val taxNumberOrNull: String? get() = taxNumber?.name
    var productType: ProductType? = ProductType.NORMAL
        private set

    val productTypeOrNull: String? get() = productType?.name

    var measurePrecision = 0
        private set
    var measureName: String = "шт"
        private set

    private var alcoholByVolume: BigDecimal? = null

    private var alcoholKind: Long? = null

    private var alcoholTare: BigDecimal? = null

    /**
     * Part of quantity already printed; isFullyPrinted compares it with quantity and
     * isAlreadyPrinted tests it against zero.
     */
    var quantityPrinted: BigDecimal = BigDecimal.ZERO

    var mark: String? = null

    /**
     * Receipt Position snapshot, set by the Position-based constructor and stored as JSON in its
     * own column; when present, toPosition copies it instead of building a line from the catalog.
     */
    private var position: Position? = null

    var quantityExternalOrder: BigDecimal? = null

    var barcode: String? = null

    constructor(): super()

    /**
     * Reads a row whose columns arrive in exactly the COLUMNS order, which both select queries
     * request; indexes 0 and 1 are _id and uuid for the base class. Prices are stored as
     * hundredths, so 1234 becomes 12.34 with scale 2.
     */
    private constructor(cursor: Cursor): super(cursor.getLong(0), cursor.getString(1)) {
        var i = 2
        orderUuid = cursor.getString(i++)
        productUuid = cursor.getString(i++)
        productCode = cursor.getString(i++)
        productName = cursor.getString(i++)
        productPrice = BigDecimal(cursor.getLong(i++)).divide(BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP)
        productPriceWithDiscount = BigDecimal(cursor.getLong(i++)).divide(BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP)
        quantity = BigDecimal(cursor.getString(i++))
        ++i // устаревшая колонка service_print не читается
        if (!cursor.isNull(i)) {
            // The cell holds a Gson JSON array; a null cell leaves the list empty, and the index
            // still advances below so later columns stay aligned.
            modificators.addAll(ServerAPI.GSON.fromJson(cursor.getString(i), Array<PositionModificator>::class.java))
        }
        ++i
        // valueOf throws if the stored text is not an exact enum name; a null cell gives no tax
        // number, while a null product type falls back to NORMAL.
        taxNumber = cursor.getString(i++)?.let { TaxNumber.valueOf(it) }
        productType = cursor.getString(i++)?.let { ProductType.valueOf(it) } ?: ProductType.NORMAL
        measurePrecision = cursor.getInt(i++)
        measureName = cursor.getString(i++)
        alcoholByVolume = if (cursor.isNull(i)) null else BigDecimal(cursor.getString(i))
        ++i
        alcoholKind = if (cursor.isNull(i)) null else cursor.getLong(i)
        ++i
        alcoholTare = if (cursor.isNull(i)) null else BigDecimal(cursor.getString(i))
        ++i
        quantityPrinted = cursor.getBigDecimal(i++)
        mark = cursor.getString(i++)
        val positionStr = cursor.getString(i++)
        // Gson turns the text null, which toContentValues writes for a missing snapshot, back into
        // null here as well.
        position = if (positionStr == null) null else ServerAPI.GSON.fromJson(positionStr, object : TypeToken<Position>() {}.type)
        quantityExternalOrder = cursor.getBigDecimal(i++)
        barcode = cursor.getString(i++)
        // The modifiers were just created by Gson, so their owner is set here.
        updateModificatorsOwner()
    }

    /**
     * Reads the shape toJson writes. The four price and quantity keys must be present and numeric,
     * because optString gives an empty string for a missing key and BigDecimal throws
     * NumberFormatException on it; a missing id reads as 0.
     */
    constructor(json: JSONObject): super(json.optLong("id"), json.optString("uuid")) {
        orderUuid = json.optString("order_uuid")
        productUuid = json.optString("product_uuid")
        productCode = json.optString("product_code")
        productName = json.optString("product_name")
        productPrice = BigDecimal(json.optString("product_price"))
        productPriceWithDiscount = BigDecimal(json.optString("product_price_with_discount"))
        quantity = BigDecimal(json.optString("quantity"))
        quantityPrinted = BigDecimal(json.optString("quantityPrinted"))
        modificators.addAll(ServerAPI.GSON.fromJson(json.optString("modificators", "[]"), Array<PositionModificator>::class.java))
        // An empty or missing product_type gives NORMAL and an empty tax_number gives null; any
        // other text must be an exact enum name or valueOf throws.
        productType = if (TextUtils.isEmpty(json.optString("product_type"))) ProductType.NORMAL else ProductType.valueOf(json.optString("product_type"))
        taxNumber = if (TextUtils.isEmpty(json.optString("tax_number"))) null else TaxNumber.valueOf(json.optString("tax_number"))
        measurePrecision = json.optInt("measure_precision")
        // A missing or JSON-null measure_name keeps the default measure name.
        if (!json.isNull("measure_name")) measureName = json.optString("measure_name")
        alcoholTare = if (json.isNull("alcohol_tare")) null else BigDecimal(json.optString("alcohol_tare"))
        alcoholKind = if (json.isNull("alcohol_kind")) null else json.optLong("alcohol_kind")
        alcoholByVolume = if (json.isNull("alcohol_by_volume")) null else BigDecimal(json.optString("alcohol_by_volume"))
        mark = if (json.isNull("col_mark")) null else json.optString("col_mark")
        barcode = if (json.isNull("barcode")) null else json.optString("barcode")
        // A blank or missing position string leaves no snapshot; otherwise Gson rebuilds the
        // receipt Position.
        position = json.optString("position").takeIf { it.isNotBlank() }.let {
            if (it != null) ServerAPI.GSON.fromJson(
                it,
                object : TypeToken<Position>() {}.type
            ) as Position else null
        }
        // toJson puts a null quantityExternalOrder, and JSONObject.put with null removes the key,
        // so here it reads back as a blank string and becomes null.
        quantityExternalOrder = json.optString("quantityExternalOrder").takeIf { it.isNotBlank() }?.let { BigDecimal(it) }
        updateModificatorsOwner()
    }

    /**
     * Builds a new line from a catalog product. The discounted price starts equal to the full
     * price, and no snapshot is kept, so toPosition later goes through getProduct.
     */
    constructor(orderUuid: String, product: ProductItem.Product, quantity: BigDecimal, mark: String?, barcode: String?): this() {
        this.orderUuid = orderUuid
        this.productUuid = product.uuid
        this.productCode = product.code
        this.productName = product.name
        this.productPrice = product.price
        this.productPriceWithDiscount = product.price
        this.quantity = quantity
        this.productType = product.type
        this.taxNumber = product.taxNumber
        this.measurePrecision = product.measure.precision
        this.measureName = product.measure.name
        this.mark = mark
        this.barcode = barcode
        this.alcoholTare = product.tareVolume
        this.alcoholByVolume = product.alcoholByVolume
        this.alcoholKind = product.alcoholProductKindCode
    }

    /**
     * Builds a line from an existing receipt Position and keeps it as the snapshot; quantity comes
     * from the argument rather than the Position, and mark and barcode stay unset.
     */
    constructor(orderUuid: String, position: Position, quantity: BigDecimal): this() {
        this.position = position
        this.orderUuid = orderUuid
        this.productUuid = position.productUuid
        this.productCode = position.productCode
        this.productName = position.name
        this.productPrice = position.price
        this.productPriceWithDiscount = position.priceWithDiscountPosition
        this.quantity = quantity
        this.productType = position.productType
        this.taxNumber = position.taxNumber
        this.measurePrecision = position.measure.precision
        this.measureName = position.measure.name
        this.alcoholTare = position.tareVolume
        this.alcoholByVolume = position.alcoholByVolume
        this.alcoholKind = position.alcoholProductKindCode
    }

    /**
     * Builds a line from an external order draft; orderUuid stays null until a caller sets it, and
     * quantityExternalOrder records the draft quantity.
     */
    constructor(position: ExtOrder.PositionDraft): this() {
        this.productUuid = position.productUuid
        this.productCode = position.productCode
        this.productName = position.productName
        this.productPrice = position.price
        this.productPriceWithDiscount = position.priceWithDiscount
        this.quantity = position.quantity
        this.productType = position.productType
        this.taxNumber = position.productTax
        this.measurePrecision = position.productMeasurePrecision
        this.measureName = position.productMeasureName
        this.quantityExternalOrder = position.quantity
    }

    /**
     * Reads the marking from the stored snapshot, not from the mark field: a raw mark gives its
     * value, a mark by fiscal tags gives its product code, and no snapshot or another mark type
     * gives null.
     */
    val positionMark: String? get() {
        val mark = position?.mark
        return when (mark) {
            is Mark.RawMark -> mark.value
            is Mark.MarkByFiscalTags -> mark.productCode
            else -> null
        }
    }

    /**
     * Carries only id, uuid and printed quantity; every other field keeps its default.
     */
    constructor(id: Long?, uuid: String, quantityPrinted: BigDecimal): super(id, uuid) {
        this.quantityPrinted = quantityPrinted
    }

    /**
     * compareTo ignores scale, so quantity 2 with 2.000 printed counts as fully printed.
     */
    fun isFullyPrinted(): Boolean {
        return this.quantity.compareTo(quantityPrinted) == 0
    }

    fun isAlreadyPrinted(): Boolean {
        return !quantityPrinted.isZero
    }

    /**
     * Line total before any document discount, for example 2 × 150.00 = 300.00.
     */
    val totalWithoutDocumentDiscount: BigDecimal
        get() = MoneyCalculator.multiply(quantity, productPriceWithDiscount)

    /**
     * Adds each modifier's own total to this line's total.
     */
    val totalWithModificatorsWithoutDocumentDiscount: BigDecimal
        get() = totalWithoutDocumentDiscount + sum(modificators.map { it.totalWithoutDocumentDiscount })

    /**
     * Per-unit discount, for example 200.00 − 180.00 = 20.00.
     */
    val discount: BigDecimal
        get() = productPrice - productPriceWithDiscount

    /**
     * Copies every field but id and uuid, which come from the base no-argument constructor. The
     * modifier objects are shared with the source list, and updateModificatorsOwner then points
     * their owner at this copy.
     */
    constructor(orderPosition: OrderPosition): super() {
        quantityPrinted = orderPosition.quantityPrinted
        copyFrom(orderPosition)
        updateModificatorsOwner()
    }

    /**
     * Copy that keeps the source uuid with id -1, optionally with another quantity; a null
     * quantity keeps the source's.
     */
    constructor(orderPosition: OrderPosition, quantity: BigDecimal?): super(-1, orderPosition.uuid) {
        quantityPrinted = orderPosition.quantityPrinted
        copyFrom(orderPosition)
        if (quantity != null) this.quantity = quantity
        if (orderPosition.quantityExternalOrder != null) this.quantityExternalOrder = orderPosition.quantityExternalOrder
        updateModificatorsOwner()
    }

    /**
     * Merges by modifier uuid, ignoring case. Adding one with quantity 2 where one with the same
     * uuid has quantity 1 leaves a single entry with quantity 3, and the passed object is neither
     * added nor given an owner.
     */
    fun addModificator(modificator: PositionModificator) {
        for (mod in modificators) {
            if (mod.modificatorUuid.equals(modificator.modificatorUuid, true)) {
                mod.quantity += modificator.quantity
                return
            }
        }
        modificator.owner = this
        modificators.add(modificator)
    }

    /**
     * Removal goes through the list's equality for PositionModificator; the owner is cleared even
     * when nothing was removed.
     */
    fun removeModificator(modificator: PositionModificator) {
        modificators.remove(modificator)
        modificator.owner = null
    }

    /**
     * Prices are stored as whole hundredths and toLong drops any remaining fraction: 12.345 × 100
     * = 1234.5, stored as 1234.
     */
    override fun toContentValues(): ContentValues {
        val cv = super.toContentValues()
        cv.put(COL_ORDER_UUID, orderUuid)
        cv.put(COL_PRODUCT_UUID, productUuid)
        cv.put(COL_PRODUCT_CODE, productCode)
        cv.put(COL_PRODUCT_NAME, productName)
        cv.put(COL_PRODUCT_PRICE, productPrice.multiply(BigDecimal(100)).toLong())
        cv.put(COL_PRODUCT_PRICE_WITH_DISCOUNT, productPriceWithDiscount.multiply(BigDecimal(100)).toLong())
        cv.put(COL_QUANTITY, quantity.toPlainString())
        cv.put(COL_QUANTITY_PRINTED, quantityPrinted.toPlainString())
        // Still fills the legacy column. BigDecimal equality here also compares scale, so 2
        // against 2.0 stores false.
        cv.put(COL_SERVICE_PRINT, quantity == quantityPrinted)
        cv.put(COL_MODIFICATORS, ServerAPI.GSON.toJson(modificators))
        cv.put(COL_PRODUCT_TYPE, productTypeOrNull)
        cv.put(COL_TAX_NUMBER, taxNumberOrNull)
        cv.put(COL_MEASURE_PRECISION, measurePrecision)
        cv.put(COL_MEASURE_NAME, measureName)
        cv.put(COL_ALCOHOL_BY_VOLUME, alcoholByVolume?.toPlainString())
        cv.put(COL_ALCOHOL_KIND, alcoholKind)
        cv.put(COL_ALCOHOL_TARE, alcoholTare?.toPlainString())
        cv.put(COL_MARK, mark)
        // Gson writes the text null for a missing snapshot, so the cell holds that text rather
        // than SQL NULL.
        cv.put(COL_POSITION, ServerAPI.GSON.toJson(position))
        cv.put(COL_QUANTITY_EXTERNAL_ORDER, quantityExternalOrder?.toPlainString())
        cv.put(COL_BARCODE, barcode)
        return cv
    }

    /**
     * Writes the keys the JSONObject constructor reads, leaving out most null optional fields. Any
     * exception is printed and the partly filled object is returned.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("id", id)
            json.put("uuid", uuid)
            json.put("order_uuid", orderUuid)
            json.put("product_uuid", productUuid)
            json.put("product_code", productCode)
            json.put("product_name", productName)
            json.put("product_price", productPrice.toPlainString())
            json.put("product_price_with_discount", productPriceWithDiscount.toPlainString())
            // Quantities go in as numbers, not strings; the reader takes their optString text and
            // parses it again.
            json.put("quantity", quantity)
            json.put("quantityPrinted", quantityPrinted)
            json.put("modificators", ServerAPI.GSON.toJson(modificators))
            productType?.let { json.put("product_type", it.name) }
            taxNumber?.let { json.put("tax_number", it.name) }
            json.putOpt("measure_precision", measurePrecision)
            json.putOpt("measure_name", measureName)
            alcoholByVolume?.let { json.putOpt("alcohol_by_volume", it.toPlainString()) }
            json.putOpt("alcohol_kind", alcoholKind)
            alcoholTare?.let { json.putOpt("alcohol_tare", it.toPlainString()) }
            mark?.let { json.putOpt("col_mark", it) }
            if (position != null) {
                json.putOpt("position", ServerAPI.GSON.toJson(position))
            }
            json.put("quantityExternalOrder", quantityExternalOrder)
            barcode?.let { json.put("barcode", it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return json
    }

    /**
     * Looks the product up in the inventory once and caches it. If the inventory has no such uuid,
     * a product is built from the stored fields with NO_VAT and NORMAL as fallbacks and the
     * current quantity. With a null productUuid nothing is built and a RuntimeException is thrown.
     */
    fun getProduct(context: Context): ProductItem.Product {
        if (product == null) {
            product = productUuid?.let { InventoryApi.getProductByUuid(context, it) as ProductItem.Product? } ?: productUuid?.let {
                ProductItem.Product(
                    it,
                    null,
                    productCode,
                    productName,
                    taxNumber ?: TaxNumber.NO_VAT,
                    productType ?: ProductType.NORMAL,
                    productPrice,
                    null,
                    quantity,
                    null,
                    Measure.new_(
                        measureName,
                        measurePrecision
                    ),
                    alcoholByVolume,
                    alcoholKind,
                    alcoholTare,
                    null,
                    null,
                    null,
                    null
                )
            }
        }
        return product ?: throw RuntimeException("Не удалось создать объект товара для $this.")
    }

    /**
     * Cache for getProduct, marked transient so that serializers honouring the modifier skip it.
     * Nothing clears it, so later changes to the stored fields do not reach an already cached
     * product.
     */
    @Transient
    private var product: ProductItem.Product? = null

    /**
     * Points each modifier back at this instance; called by the constructors that fill the list
     * from a row, JSON or another position.
     */
    private fun updateModificatorsOwner() {
        for (mod in modificators) {
            mod.owner = this
        }
    }

    /**
     * With a snapshot, its builder is copied and the current quantity and prices override the
     * stored ones; with no snapshot, or if copyFrom returns null, the line comes from the product.
     * A settlement method goes to the line and to each modifier's position, index is attached as a
     * PositionExtra key, and modifiers become sub-positions.
     */
    fun toPosition(context: Context, settlementMethod: SettlementMethod? = null, index: Int? = null): Position {
        val position = position?.let {
            Position.Builder.copyFrom(it)
                ?.setQuantity(quantity)
                ?.setPriceWithDiscountPosition(productPriceWithDiscount)
                ?.setPrice(productPrice)
        } ?: createPositionFromProductItem(context)
        if (settlementMethod != null) {
            position.setSettlementMethod(settlementMethod)
        }
        val itemModificators = modificators.map {
            it.toPosition()
                .run {
                    if (settlementMethod != null) Position.Builder.copyFrom(this).setSettlementMethod(settlementMethod).build() else this
                }
        }
        index?.let {
            val extraKeys = HashSet<ExtraKey>()
            extraKeys.add(PositionExtra(it).toExtraKey())
            position.setExtraKeys(extraKeys)
        }
        barcode?.let {
            position.setBarcode(it)
        }
        return position.setSubPositions(itemModificators).build()
    }

    /**
     * Turns the whole line, modifiers included, into one loan-payment line with quantity 1, both
     * prices equal to the total with sub-positions, and NO_VAT. The quantity in the name is padded
     * to the measure precision: quantity 2 with precision 3 gives 2.000, and setScale here only
     * widens, so it never rounds.
     */
    fun toCreditPosition(context: Context, index: Int): Position {
        val posItem = toPosition(context, index = index)
        val name = posItem.name
        return posItem.toBuilder(
            Constants.APP_UUID,
            null,
            "Платеж за ${name.trim()}, ${posItem.quantity
                .setScale(maxOf(posItem.measurePrecision, posItem.quantity.scale()))
                .toPlainString()} ${posItem.measureName}",
            SettlementMethod.LoanPayment()
        )
            .setQuantity(BigDecimal.ONE)
            .setProductCode(posItem.productCode)
            .setPrice(posItem.totalWithSubPositionsAndWithoutDocumentDiscount)
            .setPriceWithDiscountPosition(posItem.totalWithSubPositionsAndWithoutDocumentDiscount)
            .run {
                // The extra key is set again with the same index on the new builder.
                val extraKeys = HashSet<ExtraKey>()
                extraKeys.add(PositionExtra(index).toExtraKey())
                setExtraKeys(extraKeys)
                toNormal()
            }
            .setTaxNumber(TaxNumber.NO_VAT)
            .build()
    }

    /**
     * Without productUuid the line is a free-price item with a random uuid, NORMAL type and the
     * stored name, measure and prices. Otherwise it starts from the catalog product but takes the
     * stored measure, type, mark and alcohol data.
     */
    private fun createPositionFromProductItem(context: Context): Position.Builder {
        return if (productUuid == null) {
            Position.Builder.newInstance(
                UUID.randomUUID().toString(),
                null,
                productName,
                Measure(
                    measureName,
                    measurePrecision,
                    ReceiptsHelper.measureNameToCode(measureName)
                ),
                productPrice,
                quantity
            ).setProductType(ProductType.NORMAL).setPriceWithDiscountPosition(productPriceWithDiscount)
        } else {
            val product = getProduct(context)
            // The catalog price wins unless it is null or zero, so a catalog price of 0 with a
            // stored 250.00 gives 250.00.
            val builder =
                Position.Builder.newInstance(product, quantity).setPrice(product.price?.run { if (!this.isZero) this else null }
                    ?: productPrice)
            builder.setPriceWithDiscountPosition(productPriceWithDiscount)

            builder.setMeasure(
                Measure(
                    measureName,
                    measurePrecision,
                    ReceiptsHelper.measureNameToCode(measureName)
                )
            )
            // A stored mark is passed as a raw mark; with no mark, null is passed.
            builder.setProductType(productType ?: ProductType.NORMAL, mark?.run { Mark.RawMark(this) },
                alcoholByVolume = alcoholByVolume, alcoholProductKindCode = alcoholKind, tareVolume = alcoholTare)
            builder
        }
    }

    /**
     * Shared by both copy constructors; they copy quantityPrinted before calling it, and id and
     * uuid are left to the base constructor.
     */
    private fun copyFrom(orderPosition: OrderPosition) {
        orderUuid = orderPosition.orderUuid
        productUuid = orderPosition.productUuid
        productCode = orderPosition.productCode
        productName = orderPosition.productName
        productPrice = orderPosition.productPrice
        productPriceWithDiscount = orderPosition.productPriceWithDiscount
        quantity = orderPosition.quantity
        modificators.addAll(orderPosition.modificators)
        taxNumber = orderPosition.taxNumber
        productType = orderPosition.productType
        measurePrecision = orderPosition.measurePrecision
        mark = orderPosition.mark
        barcode = orderPosition.barcode
        measureName = orderPosition.measureName
        alcoholByVolume = orderPosition.alcoholByVolume
        alcoholKind = orderPosition.alcoholKind
        alcoholTare = orderPosition.alcoholTare
        position = orderPosition.position
        quantityExternalOrder = orderPosition.quantityExternalOrder
    }

    fun getQuantity(): BigDecimal {
        return this.quantity
    }

    /**
     * Returns this so calls can be chained.
     */
    fun setQuantity(quantity: BigDecimal): OrderPosition {
        this.quantity = quantity
        return this
    }

    companion object {

        /**
         * Returns all positions of the order, each read through the cursor constructor; the cursor
         * is closed by use.
         */
        @JvmStatic
        fun selectByOrder(db: SQLiteDatabase, orderUuid: String): List<OrderPosition> {
            val res = mutableListOf<OrderPosition>()
            db.query(TABLE_NAME, COLUMNS, "$COL_ORDER_UUID = ?", arrayOf(orderUuid), null, null, null).use {cursor ->
                while (cursor.moveToNext()) {
                    res.add(OrderPosition(cursor))
                }
            }
            return res
        }

        /**
         * Returns the row with this uuid, which the UNIQUE constraint makes the only one, or null.
         */
        @JvmStatic
        fun select(db: SQLiteDatabase, uuid: String): OrderPosition? {
            db.query(TABLE_NAME, COLUMNS, "uuid = ?", arrayOf(uuid), null, null, null).use { cursor ->
                return if (cursor.moveToNext()) OrderPosition(cursor) else null
            }
        }

        @JvmStatic
        fun deleteByOrder(db: SQLiteDatabase, orderUuid: String) {
            db.delete(TABLE_NAME, "$COL_ORDER_UUID = ?", arrayOf(orderUuid))
        }

        /**
         * Builds one placeholder per uuid, so three uuids give order_uuid IN (?,?,?). An empty
         * list returns 0 without touching the database; otherwise the deleted row count is
         * returned.
         */
        @JvmStatic
        fun delete(db: SQLiteDatabase, orderUuids: List<String>): Int {
            if (orderUuids.isEmpty()) return 0
            return db.delete(
                TABLE_NAME,
                "$COL_ORDER_UUID IN (${orderUuids.joinToString(",") { "?" }})",
                orderUuids.toTypedArray()
            )
        }

        /**
         * Creates the table first, then the order_uuid index on it.
         */
        @JvmStatic
        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
            db.execSQL(CREATE_INDEX_ORDER_UUID)
        }
        /**
         * Steps are cumulative: each block runs for every older version that lacks its change, so
         * one call may run several. Versions up to 3 get the later columns from the rebuild's
         * CREATE_TABLE, which is why those ADD COLUMN steps start at 4.
         */
        @JvmStatic
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion <= 1) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD $COL_MODIFICATORS TEXT;")
            }
            if (oldVersion <= 2) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_TAX_NUMBER TEXT;")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_PRODUCT_TYPE TEXT;")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_MEASURE_PRECISION INTEGER;")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_MEASURE_NAME TEXT;")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_ALCOHOL_BY_VOLUME TEXT;")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_ALCOHOL_KIND INTEGER;")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_ALCOHOL_TARE TEXT;")
            }
            if (oldVersion <= 3) {
                // Rebuilds the table with the current CREATE_TABLE and copies the columns of
                // COLUMNS up to the alcohol tare, which the earlier steps have added to the old
                // table. The later columns come with CREATE_TABLE, so their steps skip this path.
                db.execSQL("ALTER TABLE $TABLE_NAME RENAME TO ${TABLE_NAME}_v3;")
                db.execSQL(CREATE_TABLE)
                val v3Columns = COLUMNS.copyOfRange(0, COLUMNS.indexOf(COL_ALCOHOL_TARE) + 1).joinToString()
                db.execSQL("INSERT INTO $TABLE_NAME ($v3Columns, $COL_QUANTITY_PRINTED) SELECT $v3Columns, '0' FROM ${TABLE_NAME}_v3;")
            }
            // Fills printed quantity from the legacy flag: rows with service_print true get
            // quantityPrinted equal to quantity, and the rest keep 0. Versions 3 and below already
            // got the column in the rebuild, so only 4 and 5 add it here.
            if (oldVersion <= 5) {
                if (oldVersion > 3) db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_QUANTITY_PRINTED TEXT NOT NULL DEFAULT '0';")
                db.execSQL("UPDATE $TABLE_NAME SET $COL_QUANTITY_PRINTED = $COL_QUANTITY WHERE $COL_SERVICE_PRINT = ?", arrayOf<Any>(true))
            }
            // Versions 3 and below skip this and the next two steps, because the rebuild's
            // CREATE_TABLE already added mark, position and quantity_ext.
            if (oldVersion in 4..10) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_MARK TEXT;")
            }
            if (oldVersion in 4..11) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_POSITION TEXT;")
            }
            if (oldVersion in 4..13) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_QUANTITY_EXTERNAL_ORDER TEXT;")
            }
            if (oldVersion < 16) {
                // This is the same rebuild with a fixed temporary name, which is then dropped.
                // The barcode column comes with CREATE_TABLE; the old table has every other one.
                db.execSQL("ALTER TABLE $TABLE_NAME RENAME TO TABLE_NAME_TEMP;")
                db.execSQL(CREATE_TABLE)
                val copied = COLUMNS.filter { it != COL_BARCODE }.joinToString()
                db.execSQL("INSERT INTO $TABLE_NAME ($copied) SELECT $copied FROM TABLE_NAME_TEMP;")
                db.execSQL("DROP TABLE IF EXISTS TABLE_NAME_TEMP;")
            }
            // Versions below 16 got barcode from the second rebuild, so only 16 to 18 add it here.
            if (oldVersion in 16..18) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_BARCODE TEXT;")
            }
            // IF NOT EXISTS leaves an existing index untouched.
            if (oldVersion < 21) {
                db.execSQL(CREATE_INDEX_ORDER_UUID)
            }
        }

        private const val TABLE_NAME = "OrderPosition"
        private const val COL_ORDER_UUID = "order_uuid"
        private const val COL_PRODUCT_UUID = "product_uuid"
        private const val COL_PRODUCT_CODE = "product_code"
        private const val COL_PRODUCT_NAME = "product_name"
        private const val COL_PRODUCT_PRICE = "product_price"
        private const val COL_PRODUCT_PRICE_WITH_DISCOUNT = "product_price_with_discount"
        private const val COL_QUANTITY = "quantity"
        /**
         * Legacy print flag, still written by toContentValues and read once by onUpgrade; the
         * cursor constructor skips it.
         */
        @Deprecated("Использовать COL_QUANTITY_PRINTED. Удалить после 25.01.2022")
        private const val COL_SERVICE_PRINT = "service_print"
        private const val COL_QUANTITY_PRINTED = "quantityPrinted"
        private const val COL_QUANTITY_EXTERNAL_ORDER = "quantity_ext"
        private const val COL_MODIFICATORS = "modificators"
        private const val COL_TAX_NUMBER = "tax_number"
        private const val COL_PRODUCT_TYPE = "product_type"
        private const val COL_MEASURE_PRECISION = "measure_precision"
        private const val COL_MEASURE_NAME = "measure_name"
        private const val COL_ALCOHOL_BY_VOLUME = "alcohol_by_volume"
        private const val COL_ALCOHOL_KIND = "alcohol_kind"
        private const val COL_ALCOHOL_TARE = "alcohol_tare"
        private const val COL_MARK = "col_mark"
        private const val COL_POSITION = "position"
        private const val COL_BARCODE = "barcode"

        /**
         * This order fixes the cursor constructor's index walk and the v3 copy range ending at
         * COL_ALCOHOL_TARE, so new columns belong at the end.
         */
        private val COLUMNS = arrayOf(
            "_id",
            "uuid",
            COL_ORDER_UUID,
            COL_PRODUCT_UUID,
            COL_PRODUCT_CODE,
            COL_PRODUCT_NAME,
            COL_PRODUCT_PRICE,
            COL_PRODUCT_PRICE_WITH_DISCOUNT,
            COL_QUANTITY,
            COL_SERVICE_PRINT,
            COL_MODIFICATORS,
            COL_TAX_NUMBER,
            COL_PRODUCT_TYPE,
            COL_MEASURE_PRECISION,
            COL_MEASURE_NAME,
            COL_ALCOHOL_BY_VOLUME,
            COL_ALCOHOL_KIND,
            COL_ALCOHOL_TARE,
            COL_QUANTITY_PRINTED,
            COL_MARK,
            COL_POSITION,
            COL_QUANTITY_EXTERNAL_ORDER,
            COL_BARCODE
        )

        private const val CREATE_INDEX_ORDER_UUID =
            "CREATE INDEX IF NOT EXISTS order_position_idx_for_order_uuid ON $TABLE_NAME($COL_ORDER_UUID);"

        /**
         * Prices are INTEGER hundredths, while quantities and alcohol values are plain-string
         * TEXT. With SQLite foreign key enforcement on, ON DELETE RESTRICT blocks deleting an
         * Orders row that still has positions, so those must be deleted first.
         */
        private const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NAME(" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "uuid TEXT NOT NULL UNIQUE, " +
                "$COL_ORDER_UUID TEXT NOT NULL REFERENCES Orders (uuid) ON DELETE RESTRICT, " +
                "$COL_PRODUCT_UUID TEXT, " +
                "$COL_PRODUCT_CODE TEXT, " +
                "$COL_PRODUCT_NAME TEXT NOT NULL, " +
                "$COL_PRODUCT_PRICE INTEGER NOT NULL DEFAULT 0, " +
                "$COL_PRODUCT_PRICE_WITH_DISCOUNT INTEGER NOT NULL DEFAULT 0, " +
                "$COL_QUANTITY TEXT NOT NULL, " +
                "$COL_SERVICE_PRINT INTEGER NOT NULL DEFAULT 0, " +
                "$COL_MODIFICATORS TEXT NOT NULL, " +
                "$COL_TAX_NUMBER TEXT, " +
                "$COL_PRODUCT_TYPE TEXT, " +
                "$COL_MEASURE_PRECISION INTEGER, " +
                "$COL_MEASURE_NAME TEXT, " +
                "$COL_ALCOHOL_BY_VOLUME TEXT, " +
                "$COL_ALCOHOL_KIND INTEGER, " +
                "$COL_ALCOHOL_TARE TEXT, " +
                "$COL_QUANTITY_PRINTED TEXT NOT NULL," +
                "$COL_MARK TEXT," +
                "$COL_POSITION TEXT, " +
                "$COL_QUANTITY_EXTERNAL_ORDER TEXT," +
                "$COL_BARCODE TEXT" +
                ");"
    }

    override val tableName: String
        get() = TABLE_NAME

    override fun equals(other: Any?): Boolean {
        val otherPos = other as? OrderPosition ?: return false
        return otherPos.uuid == uuid
    }

    override fun hashCode() = uuid.hashCode()

}
