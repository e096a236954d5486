// Stand-in for the Evotor SDK, written for this build: a receipt position and its Builder.
package ru.evotor.framework.receipt

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.position.AgentRequisites
import ru.evotor.framework.receipt.position.Mark
import ru.evotor.framework.receipt.position.SettlementMethod
import java.math.BigDecimal
import java.math.RoundingMode

open class Position @JvmOverloads constructor(
    val uuid: String,
    val productUuid: String?,
    val productCode: String?,
    val productType: ProductType,
    val name: String,
    val measure: Measure,
    val taxNumber: TaxNumber?,
    val price: BigDecimal,
    val priceWithDiscountPosition: BigDecimal,
    val quantity: BigDecimal,
    val barcode: String?,
    val mark: Mark?,
    val alcoholByVolume: BigDecimal?,
    val alcoholProductKindCode: Long?,
    val tareVolume: BigDecimal?,
    val extraKeys: Set<ExtraKey>?,
    subPositions: List<Position>?,
    val attributes: Map<String, String>? = null,
    val agentRequisites: AgentRequisites? = null,
    val settlementMethod: SettlementMethod? = null,
    // Transient: Gson (positions in labels, print jobs) can't reflect a Bundle on the host JVM.
    @field:Transient val marksCheckingInfo: Bundle? = null,
    val classificationCode: String? = null,
    val partialRealization: BigDecimal? = null,
    val isExcisable: Boolean? = null,
    val isAgeLimited: Boolean? = null
) : Parcelable {
    /** A copy of the position (for subclasses that carry more). */
    constructor(position: Position) : this(position.uuid, position.productUuid, position.productCode, position.productType,
        position.name, position.measure, position.taxNumber, position.price, position.priceWithDiscountPosition,
        position.quantity, position.barcode, position.mark, position.alcoholByVolume, position.alcoholProductKindCode,
        position.tareVolume, position.extraKeys, position.subPositions, position.attributes, position.agentRequisites,
        position.settlementMethod, position.marksCheckingInfo, position.classificationCode, position.partialRealization,
        position.isExcisable, position.isAgeLimited)

    // Kept as given (null too), so a position Gson builds without this constructor still answers.
    @SerializedName("subPositions")
    private val subPositionsOrNull: List<Position>? = subPositions
    val subPositions: List<Position> get() = subPositionsOrNull.orEmpty()
    val measureName: String get() = measure.name
    val measurePrecision: Int get() = measure.precision

    private fun money(v: BigDecimal) = v.setScale(2, RoundingMode.HALF_UP)

    val totalWithoutDiscounts: BigDecimal get() = money(price.multiply(quantity))
    val totalWithoutDocumentDiscount: BigDecimal get() = money(priceWithDiscountPosition.multiply(quantity))
    val discountPositionSum: BigDecimal get() = totalWithoutDiscounts.subtract(totalWithoutDocumentDiscount)
    /** The position discount in percent of the total without discounts. */
    val discountPercents: BigDecimal
        get() = if (totalWithoutDiscounts.signum() == 0) BigDecimal.ZERO
        else discountPositionSum.multiply(BigDecimal(100)).divide(totalWithoutDiscounts, 2, RoundingMode.HALF_UP)

    /** The position's total less the part of the receipt discount laid on it. */
    fun getTotal(receiptDiscount: BigDecimal): BigDecimal = totalWithoutDocumentDiscount.subtract(receiptDiscount)
    val totalWithSubPositionsAndWithoutDocumentDiscount: BigDecimal
        get() = subPositions.fold(totalWithoutDocumentDiscount) { sum, p -> sum.add(p.totalWithSubPositionsAndWithoutDocumentDiscount) }

    override fun equals(other: Any?) = other is Position && other.uuid == uuid && other.quantity.compareTo(quantity) == 0 &&
            other.priceWithDiscountPosition.compareTo(priceWithDiscountPosition) == 0 && other.name == name
    override fun hashCode() = uuid.hashCode()
    override fun toString() = "Position($name, $quantity x $priceWithDiscountPosition)"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uuid); dest.writeString(productUuid); dest.writeString(productCode); dest.writeString(productType.name)
        dest.writeString(name); dest.writeSerializable(measure); dest.writeSerializable(taxNumber)
        dest.writeSerializable(price); dest.writeSerializable(priceWithDiscountPosition); dest.writeSerializable(quantity)
        dest.writeString(barcode); dest.writeSerializable(mark); dest.writeSerializable(alcoholByVolume)
        dest.writeSerializable(alcoholProductKindCode); dest.writeSerializable(tareVolume)
        dest.writeSerializable(extraKeys?.let { HashSet(it) }); dest.writeTypedList(subPositions)
        dest.writeSerializable(attributes?.let { HashMap(it) }); dest.writeSerializable(agentRequisites)
        dest.writeSerializable(settlementMethod); dest.writeBundle(marksCheckingInfo); dest.writeString(classificationCode)
        dest.writeSerializable(partialRealization); dest.writeSerializable(isExcisable); dest.writeSerializable(isAgeLimited)
    }

    companion object {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        @JvmField
        val CREATOR = object : Parcelable.Creator<Position> {
            override fun createFromParcel(src: Parcel): Position {
                fun <T> ser() = src.readSerializable() as T
                return Position(src.readString()!!, src.readString(), src.readString(), ProductType.valueOf(src.readString()!!),
                    src.readString()!!, ser(), ser(), ser(), ser(), ser(), src.readString(), ser(), ser(), ser(), ser(),
                    ser<HashSet<ExtraKey>?>(), src.createTypedArrayList(this), ser<HashMap<String, String>?>(), ser(), ser(),
                    src.readBundle(Position::class.java.classLoader), src.readString(), ser(), ser(), ser())
            }
            override fun newArray(size: Int) = arrayOfNulls<Position>(size)
        }
    }

    class Builder private constructor(private var p: Position) {

        private fun edit(
            productCode: String? = p.productCode, productType: ProductType = p.productType, measure: Measure = p.measure,
            taxNumber: TaxNumber? = p.taxNumber, price: BigDecimal = p.price, priceWithDiscount: BigDecimal = p.priceWithDiscountPosition,
            quantity: BigDecimal = p.quantity, barcode: String? = p.barcode, mark: Mark? = p.mark,
            alcoholByVolume: BigDecimal? = p.alcoholByVolume, alcoholProductKindCode: Long? = p.alcoholProductKindCode,
            tareVolume: BigDecimal? = p.tareVolume, extraKeys: Set<ExtraKey>? = p.extraKeys, subPositions: List<Position>? = p.subPositions,
            attributes: Map<String, String>? = p.attributes, agentRequisites: AgentRequisites? = p.agentRequisites,
            settlementMethod: SettlementMethod? = p.settlementMethod, marksCheckingInfo: Bundle? = p.marksCheckingInfo
        ): Builder {
            p = Position(p.uuid, p.productUuid, productCode, productType, p.name, measure, taxNumber, price, priceWithDiscount,
                quantity, barcode, mark, alcoholByVolume, alcoholProductKindCode, tareVolume, extraKeys, subPositions,
                attributes, agentRequisites, settlementMethod, marksCheckingInfo, p.classificationCode, p.partialRealization,
                p.isExcisable, p.isAgeLimited)
            return this
        }

        fun setQuantity(quantity: BigDecimal) = edit(quantity = quantity)
        fun setPrice(price: BigDecimal) = edit(price = price)
        fun setPriceWithDiscountPosition(price: BigDecimal) = edit(priceWithDiscount = price)
        fun setProductCode(code: String?) = edit(productCode = code)
        fun setTaxNumber(taxNumber: TaxNumber?) = edit(taxNumber = taxNumber)
        fun setMeasure(measure: Measure) = edit(measure = measure)
        fun setBarcode(barcode: String?) = edit(barcode = barcode)
        fun setMark(mark: String) = edit(mark = Mark.RawMark(mark))
        fun setExtraKeys(keys: Set<ExtraKey>?) = edit(extraKeys = keys)
        fun setSubPositions(subPositions: List<Position>?) = edit(subPositions = subPositions)
        fun setAttributes(attributes: Map<String, String>?) = edit(attributes = attributes)
        fun setAgentRequisites(requisites: AgentRequisites?) = edit(agentRequisites = requisites)
        fun setSettlementMethod(method: SettlementMethod?) = edit(settlementMethod = method)
        fun setMarksCheckingInfo(info: Bundle?) = edit(marksCheckingInfo = info)

        private fun type(type: ProductType, mark: Mark? = null, alcoholByVolume: BigDecimal? = null, kind: Long? = null, tare: BigDecimal? = null) =
            edit(productType = type, mark = mark, alcoholByVolume = alcoholByVolume, alcoholProductKindCode = kind, tareVolume = tare)

        fun toNormal() = type(ProductType.NORMAL)
        fun toService() = type(ProductType.SERVICE)
        fun toLotteryTicket() = type(ProductType.LOTTERY_TICKET)
        fun toLotteryPrize() = type(ProductType.LOTTERY_PRIZE)
        fun toAlcoholMarked(mark: Mark, alcoholByVolume: BigDecimal, kind: Long, tare: BigDecimal) = type(ProductType.ALCOHOL_MARKED, mark, alcoholByVolume, kind, tare)
        fun toAlcoholNotMarked(alcoholByVolume: BigDecimal, kind: Long, tare: BigDecimal) = type(ProductType.ALCOHOL_NOT_MARKED, null, alcoholByVolume, kind, tare)
        fun toBeerMarkedKeg(mark: Mark, alcoholByVolume: BigDecimal, kind: Long, tare: BigDecimal) = type(ProductType.BEER_MARKED_KEG, mark, alcoholByVolume, kind, tare)
        fun toBeerMarked(mark: Mark, alcoholByVolume: BigDecimal, kind: Long, tare: BigDecimal) = type(ProductType.BEER_MARKED, mark, alcoholByVolume, kind, tare)
        fun toNotAlcoholBeerMarked(mark: Mark, tare: BigDecimal) = type(ProductType.NOT_ALCOHOL_BEER_MARKED, mark, tare = tare)
        fun toTobaccoMarked(mark: Mark) = type(ProductType.TOBACCO_MARKED, mark)
        fun toTobaccoProductsMarked(mark: Mark) = type(ProductType.TOBACCO_PRODUCTS_MARKED, mark)
        fun toShoesMarked(mark: Mark) = type(ProductType.SHOES_MARKED, mark)
        fun toMedicineMarked(mark: Mark) = type(ProductType.MEDICINE_MARKED, mark)
        fun toTyresMarked(mark: Mark) = type(ProductType.TYRES_MARKED, mark)
        fun toPerfumeMarked(mark: Mark) = type(ProductType.PERFUME_MARKED, mark)
        fun toPhotosMarked(mark: Mark) = type(ProductType.PHOTOS_MARKED, mark)
        fun toLightIndustryMarked(mark: Mark) = type(ProductType.LIGHT_INDUSTRY_MARKED, mark)
        fun toDairyMarked(mark: Mark) = type(ProductType.DAIRY_MARKED, mark)
        fun toWaterMarked(mark: Mark) = type(ProductType.WATER_MARKED, mark)
        fun toBikeMarked(mark: Mark) = type(ProductType.BIKE_MARKED, mark)
        fun toJewelryMarked(mark: Mark) = type(ProductType.JEWELRY_MARKED, mark)
        fun toFurMarked(mark: Mark) = type(ProductType.FUR_MARKED, mark)
        fun toAntisepticMarked(mark: Mark) = type(ProductType.ANTISEPTIC_MARKED, mark)
        fun toDietarySupplementsMarked(mark: Mark) = type(ProductType.DIETARY_SUPPLEMENTS_MARKED, mark)
        fun toJuiceMarked(mark: Mark) = type(ProductType.JUICE_MARKED, mark)
        fun toWheelchairsMarked(mark: Mark) = type(ProductType.WHEELCHAIRS_MARKED, mark)
        fun toMedicalDevicesMarked(mark: Mark) = type(ProductType.MEDICAL_DEVICES_MARKED, mark)
        fun toCaviarMarked(mark: Mark) = type(ProductType.CAVIAR_MARKED, mark)
        fun toVeterinaryMarked(mark: Mark) = type(ProductType.VETERINARY_MARKED, mark)
        fun toPetFoodMarked(mark: Mark) = type(ProductType.PET_FOOD_MARKED, mark)
        fun toVegetableOilMarked(mark: Mark) = type(ProductType.VEGETABLE_OIL_MARKED, mark)

        fun build(): Position = p

        companion object {
            @JvmStatic
            fun newInstance(uuid: String, productUuid: String?, name: String, measure: Measure, price: BigDecimal, quantity: BigDecimal) =
                Builder(Position(uuid, productUuid, null, ProductType.NORMAL, name, measure, null, price, price, quantity,
                    null, null, null, null, null, null, null))

            /** A position of the product, at its price, with a fresh uuid. */
            @JvmStatic
            fun newInstance(product: ProductItem.Product, quantity: BigDecimal) =
                Builder(Position(java.util.UUID.randomUUID().toString(), product.uuid, product.code, product.type, product.name,
                    product.measure, product.taxNumber, product.price, product.price, quantity, null, null,
                    product.alcoholByVolume, product.alcoholProductKindCode, product.tareVolume, null, null,
                    classificationCode = product.classificationCode, isExcisable = product.isExcisable, isAgeLimited = product.isAgeLimited))

            @JvmStatic
            fun copyFrom(position: Position) = Builder(position)
        }
    }
}
