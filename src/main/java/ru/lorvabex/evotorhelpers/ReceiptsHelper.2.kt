package ru.lorvabex.evotorhelpers

import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import java.util.UUID
import ru.evotor.framework.calculator.MoneyCalculator
import ru.evotor.framework.core.action.event.receipt.changes.position.IPositionChange
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionAdd
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionEdit
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionRemove
import ru.evotor.framework.counterparties.collaboration.agent_scheme.Agent
import ru.evotor.framework.counterparties.collaboration.agent_scheme.Subagent
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.kkt.FfdVersion
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.ExtraKey
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.Purchaser
import ru.evotor.framework.receipt.PurchaserType
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.receipt.TaxationSystem
import ru.evotor.framework.receipt.position.Mark
import ru.evotor.framework.receipt.position.SettlementMethod
import ru.lorvabex.evotorhelpers.api.InventoryService
import ru.lorvabex.evotorhelpers.extras.ProxyExtra
import ru.lorvabex.evotorhelpers.extras.SectionExtraKey
import ru.lorvabex.helpers.Constants
import ru.lorvabex.helpers.formatDecimal
import ru.lorvabex.helpers.isZero
import ru.lorvabex.helpers.md5
import ru.lorvabex.helpers.sum

/**
 * The discount is taken from the chosen total before dividing by quantity. The result is rounded
 * half up to 2 places and never goes below zero. Zero quantity throws an ArithmeticException.
 */
fun Position.priceWithAbsoluteDiscount(discountSum: BigDecimal, useDiscountedPrice: Boolean = false): BigDecimal {
    val pricePosition = (if (useDiscountedPrice) totalWithoutDocumentDiscount else totalWithoutDiscounts) - discountSum
    return pricePosition.divide(quantity, 2, BigDecimal.ROUND_HALF_UP)
        .let { if (it.compareTo(BigDecimal.ZERO) < 0) BigDecimal.ZERO else it }
}

fun Position.priceWithRounding(): BigDecimal {
    // The total is rounded to whole units first. The derived unit price is used only if price
    // times quantity gives that rounded total back. Otherwise priceWithDiscountPosition is
    // returned as is. For example, a total of 99.60 for 3 units rounds to 100, and 100/3 does not
    // multiply back to 100.
    val totalRounded = totalWithoutDocumentDiscount.setScale(0, BigDecimal.ROUND_HALF_UP)
    return MoneyCalculator.divide(totalRounded, quantity)
        .let { price ->
            val testTotal = MoneyCalculator.multiply(price, quantity)
            if (totalRounded.compareTo(testTotal) != 0) {
                priceWithDiscountPosition
            } else price
        }
}

/**
 * The position's own tax number is used first, then the stored product's, then NO_VAT. receiptDate
 * is not used here.
 */
fun Position.getTaxNumber(context: Context, receiptDate: Date = Date()): TaxNumber =
    taxNumber ?: productUuid?.let { InventoryService.getProductByUuid(context, it) as? ProductItem.Product }?.taxNumber ?: TaxNumber.NO_VAT

/**
 * Налог по позиции
 */
fun Position.getTaxValue(context: Context, receiptDate: Date = Date()): BigDecimal {
    val taxNumber = getTaxNumber(context, receiptDate)
    // With no VAT the whole total is returned, not zero.
    return if (taxNumber == TaxNumber.NO_VAT) {
        totalWithoutDocumentDiscount
    } else {
        taxNumber.getValue(context, receiptDate)
            .let { totalWithoutDocumentDiscount.multiply(it).divide(BigDecimal.valueOf(100L) + it, 2, BigDecimal.ROUND_HALF_UP) }
    }
}

fun Position.getFormattedQuantity(): String =
    formatDecimal(quantity, measurePrecision)

val Position.measureCode: Int
    get() = ReceiptsHelper.measureNameToCode(measureName)

fun Position.toBuilder(appUuid: String, productUuid: String?, name: String? = null, settlementMethod: SettlementMethod? = null): Position.Builder {
    // Extra keys from other applications are wrapped in ProxyExtra under appUuid. Keys already
    // owned by appUuid are kept as they are.
    val keys = (extraKeys ?: emptyList()).map {
        if (it.appId != appUuid) ProxyExtra(appUuid, it).toExtraKey() else it
    }
    // The builder starts as NORMAL only if setProductType sets it so. The type is applied last,
    // after the other fields are copied.
    return Position.Builder.newInstance(uuid, productUuid, name ?: this.name, measure, price, quantity)
        .setAgentRequisites(agentRequisites)
        .setAttributes(attributes)
        .setBarcode(barcode)
        .setExtraKeys(keys.toMutableSet())
        .setPriceWithDiscountPosition(priceWithDiscountPosition)
        .setProductCode(productCode)
        .setSettlementMethod(settlementMethod ?: this.settlementMethod)
        .setSubPositions(subPositions ?: ArrayList())
        .setTaxNumber(taxNumber)
        .setProductType(productType, mark, alcoholByVolume, alcoholProductKindCode, tareVolume)
        .setMarksCheckingInfo(marksCheckingInfo)
}

/**
 * Each marked type throws IllegalArgumentException when its required mark or alcohol attributes
 * are null. The when has no else branch, so a new ProductType constant stops this from compiling.
 */
fun Position.Builder.setProductType(productType: ProductType, mark: Mark? = null,
                                    alcoholByVolume: BigDecimal? = null,
                                    alcoholProductKindCode: Long? = null,
                                    tareVolume: BigDecimal? = null): Position.Builder = when (productType) {
    ProductType.NORMAL -> this.toNormal()
    ProductType.ALCOHOL_MARKED -> {
        requireNotNull(mark) { "Не указана акцизная марка." }
        requireNotNull(alcoholByVolume) { "Не указана крепость." }
        requireNotNull(alcoholProductKindCode) { "Не указана код вида алкогольной продукции." }
        requireNotNull(tareVolume) { "Не указан объем тары." }
        this.toAlcoholMarked(mark, alcoholByVolume, alcoholProductKindCode, tareVolume)
    }
    ProductType.ALCOHOL_NOT_MARKED -> {
        requireNotNull(alcoholByVolume) { "Не указана крепость." }
        requireNotNull(alcoholProductKindCode) { "Не указана код вида алкогольной продукции." }
        requireNotNull(tareVolume) { "Не указан объем тары." }
        this.toAlcoholNotMarked(alcoholByVolume, alcoholProductKindCode, tareVolume)
    }
    ProductType.SERVICE -> this.toService()
    ProductType.TOBACCO_MARKED -> {
        requireNotNull(mark) { "Не указана акцизная марка." }
        this.toTobaccoMarked(mark)
    }
    ProductType.SHOES_MARKED -> this.toShoesMarked(requireNotNull(mark))
    ProductType.MEDICINE_MARKED -> this.toMedicineMarked(requireNotNull(mark))
    ProductType.TYRES_MARKED -> this.toTyresMarked(requireNotNull(mark))
    ProductType.PERFUME_MARKED -> this.toPerfumeMarked(requireNotNull(mark))
    ProductType.PHOTOS_MARKED -> this.toPhotosMarked(requireNotNull(mark))
    ProductType.LIGHT_INDUSTRY_MARKED -> this.toLightIndustryMarked(requireNotNull(mark))
    ProductType.TOBACCO_PRODUCTS_MARKED -> this.toTobaccoProductsMarked(requireNotNull(mark))
    ProductType.DAIRY_MARKED -> this.toDairyMarked(requireNotNull(mark))
    ProductType.WATER_MARKED -> this.toWaterMarked(requireNotNull(mark))
    ProductType.BIKE_MARKED -> this.toBikeMarked(requireNotNull(mark))
    ProductType.JEWELRY_MARKED -> this.toJewelryMarked(requireNotNull(mark))
    ProductType.FUR_MARKED -> this.toFurMarked(requireNotNull(mark))
    ProductType.LOTTERY_TICKET -> this.toLotteryTicket()
    ProductType.LOTTERY_PRIZE -> this.toLotteryPrize()
    ProductType.BEER_MARKED_KEG -> {
        requireNotNull(mark) { "Не указана акцизная марка." }
        requireNotNull(alcoholByVolume) { "Не указана крепость." }
        requireNotNull(alcoholProductKindCode) { "Не указана код вида алкогольной продукции." }
        requireNotNull(tareVolume) { "Не указан объем тары." }
        this.toBeerMarkedKeg(mark, alcoholByVolume, alcoholProductKindCode, tareVolume)
    }
    ProductType.ANTISEPTIC_MARKED -> this.toAntisepticMarked(requireNotNull(mark))
    ProductType.DIETARY_SUPPLEMENTS_MARKED -> this.toDietarySupplementsMarked(requireNotNull(mark))
    ProductType.BEER_MARKED -> {
        requireNotNull(mark) { "Не указана акцизная марка." }
        requireNotNull(alcoholByVolume) { "Не указана крепость." }
        requireNotNull(alcoholProductKindCode) { "Не указана код вида алкогольной продукции." }
        requireNotNull(tareVolume) { "Не указан объем тары." }
        this.toBeerMarked(mark, alcoholByVolume, alcoholProductKindCode, tareVolume)
    }
    ProductType.JUICE_MARKED -> this.toJuiceMarked(requireNotNull(mark) { "Не указана марка" })
    ProductType.WHEELCHAIRS_MARKED -> this.toWheelchairsMarked(requireNotNull(mark) { "Не указана марка" })
    ProductType.MEDICAL_DEVICES_MARKED -> this.toMedicalDevicesMarked(requireNotNull(mark) { "Не указана марка" })
    ProductType.CAVIAR_MARKED -> this.toCaviarMarked(requireNotNull(mark) { "Не указана марка" })
    ProductType.VETERINARY_MARKED -> this.toVeterinaryMarked(requireNotNull(mark) { "Не указана марка" })
    ProductType.NOT_ALCOHOL_BEER_MARKED -> {
        requireNotNull(mark) { "Не указана акцизная марка." }
        requireNotNull(tareVolume) { "Не указан объем тары." }
        this.toNotAlcoholBeerMarked(mark, tareVolume)
    }
    ProductType.PET_FOOD_MARKED -> this.toPetFoodMarked(requireNotNull(mark) { "Не указана марка" })
    ProductType.VEGETABLE_OIL_MARKED -> this.toVegetableOilMarked(requireNotNull(mark) { "Не указана марка" })
}

/**
 * The stored product is preferred. Otherwise one is built from the position, with a random UUID
 * when productUuid is null. Any non-null partialRealization maps to ON_DEMAND.
 */
fun Position.toProduct(context: Context): ProductItem.Product =
    (productUuid?.let { InventoryService.getProductByUuid(context, it) as? ProductItem.Product })
        ?: ProductItem.Product(productUuid ?: UUID.randomUUID().toString(),
            null,
            productCode,
            name,
            taxNumber ?: TaxNumber.NO_VAT,
            productType,
            priceWithDiscountPosition,
            null,
            BigDecimal.ZERO,
            null,
            measure,
            alcoholByVolume,
            alcoholProductKindCode,
            tareVolume,
            classificationCode,
            partialRealization?.run { ProductItem.AllowPartialRealization.ON_DEMAND } ?: ProductItem.AllowPartialRealization.NEVER,
            isExcisable,
            isAgeLimited
        )

/**
 * Keys owned by appUuid are kept. Foreign keys are wrapped when proxy is true and dropped when it
 * is false. extraKey is always added, and an equal key is not duplicated.
 */
fun Position.getExtraKeysWith(appUuid: String, extraKey: ExtraKey, proxy: Boolean): Set<ExtraKey> {
    return (extraKeys ?: emptyList())
        .mapNotNull {
            if (it.appId == appUuid) it else if (proxy) ProxyExtra(appUuid, it).toExtraKey() else null
        }
        .toMutableSet()
        .apply {
            add(extraKey)
        }
}

fun Array<Position>.getTotal(): BigDecimal = fold(BigDecimal.ZERO) { total, p ->
    total.add(p.totalWithSubPositionsAndWithoutDocumentDiscount)
}

fun Collection<Position>.getTotal(): BigDecimal = fold(BigDecimal.ZERO) { total, p ->
    total.add(p.totalWithSubPositionsAndWithoutDocumentDiscount)
}

/**
 * Sub-positions are summed recursively on top of each position's own total.
 */
fun Collection<Position>.getTotalWithoutDiscounts(): BigDecimal = fold(BigDecimal.ZERO) { total, p ->
    total.add(p.totalWithoutDiscounts).add(p.subPositions.getTotalWithoutDiscounts())
}

/**
 * Equal product, discounted price, taxation system of the section and name give equal hashes. The
 * price is stripped of trailing zeros, so 10.0 and 10.00 match. A missing section gives an empty
 * part in the key.
 */
fun Position.hash(): String =
    (productUuid + '|' +
            priceWithDiscountPosition.stripTrailingZeros().toPlainString() + '|' +
            (SectionExtraKey.fromPosition(this)?.section?.taxationSystem?.name ?: "") + '|' +
            name)
        .let { it.md5() }

/**
 * The result is built from the receiver, not from the argument. Positions are grouped by hash()
 * and quantities are summed per group. For each receiver group, the matching group quantity in
 * collection is subtracted. Groups left with zero or less are dropped. For example, a receiver
 * with 3 and 2 of one hash and a collection with 4 of it gives one position with quantity 1.
 */
fun List<Position>.minusQuantity(collection: List<Position>): List<Position> {
    // Each group is reduced to a copy of its first position with the summed quantity, so other
    // fields come from that first position only.
    val subtrahends = groupBy { it.hash() }.map {
        it.key to Position.Builder.copyFrom(it.value.first())
            .setQuantity(sum(it.value.map { it.quantity }))
            .build()
    }
        .toMap()
        .values
    return collection.groupBy { it.hash() }.map {
        it.key to Position.Builder.copyFrom(it.value.first())
            .setQuantity(sum(it.value.map { it.quantity }))
            .build()
    }
        .toMap()
        .let {
            subtrahends.map { p ->
                Position.Builder.copyFrom(p).setQuantity(p.quantity.minus(it[p.hash()]?.quantity ?: BigDecimal.ZERO)).build()
            }
        }
        .filter { p -> p.quantity.compareTo(BigDecimal.ZERO) > 0 }
}

fun IPositionChange.getPosition(): Position? {
    return when (this) {
        is PositionAdd -> position
        is PositionEdit -> position
        is PositionRemove -> null
        else -> null
    }
}

/**
 * Add and remove always count as changes. An edit counts only when quantity, price or discounted
 * price differs from the current receipt. An edit whose position is not in the receipt is not
 * significant.
 */
fun IPositionChange.isSignificant(receipt: Receipt): Boolean =
    when (this) {
        is PositionAdd, is PositionRemove -> true
        else -> {
            val newPosition = getPosition()
            if (newPosition == null) true else {
                receipt.positions.firstOrNull { it.uuid == positionUuid }?.let {
                    newPosition.quantity.compareTo(it.quantity) != 0 ||
                            newPosition.price.compareTo(it.price) != 0 ||
                            newPosition.priceWithDiscountPosition.compareTo(it.priceWithDiscountPosition) != 0
                } ?: false
            }
        }
    }

/**
 * A receipt with a zero total counts as paid even with no payments.
 */
fun Receipt.isPaid(): Boolean =
    !payments.isEmpty() || isZero(getTotal())

fun Receipt.getTotalWithoutDocumentDiscount(): BigDecimal =
    positions.getTotal()

fun Receipt.getTotal(): BigDecimal =
    positions.getTotal() - discount

/**
 * Throws an ArithmeticException when the total without document discount is zero.
 */
fun Receipt.getReceiptDiscountPercents(): BigDecimal =
    discount.multiply(Constants.HUNDRED).divide(getTotalWithoutDocumentDiscount(), 2, RoundingMode.HALF_UP)

fun Receipt.getDiscountTotalSum(): BigDecimal =
    positions.getTotalWithoutDiscounts() - getTotal()

/**
 * Throws an ArithmeticException when the total without discounts is zero.
 */
fun Receipt.getDiscountTotalPercents(): BigDecimal {
    val totalWithoutDiscounts = positions.getTotalWithoutDiscounts()
    return (totalWithoutDiscounts - getTotal()).multiply(Constants.HUNDRED).run {
        divide(totalWithoutDiscounts, 2, BigDecimal.ROUND_HALF_UP)
    }
}

/**
 * Сумма оплат наличными и безналичными.
 */
@Deprecated("Рекомендуется использовать getPaymentsTotal с явным указанием видов оплат", replaceWith = ReplaceWith("getPaymentsTotal"))
fun Receipt.getRealPaymentsTotal() = getPaymentsTotal(setOf(PaymentType.CASH, PaymentType.ELECTRON))

/**
 * Payments minus change are summed over all print documents. A null types means every type. A
 * payment system that is null throws a NullPointerException whenever types is given.
 */
fun Receipt.getPaymentsTotal(types: Set<PaymentType>? = null): BigDecimal {
    return printDocuments.fold<Receipt.PrintReceipt, BigDecimal>(BigDecimal.ZERO) { payments, (_, _, addedPayments, changes) ->
        addedPayments
            .keys
            .filter { p -> types == null || types.contains(p.paymentPerformer.paymentSystem!!.paymentType) }
            .fold(payments) { acc, key -> acc.add(addedPayments[key]) }
            .let { paid ->
                changes
                    .keys
                    .filter { p -> types == null || types.contains(p.paymentPerformer.paymentSystem!!.paymentType) }
                    .fold(paid) { acc, key -> acc.subtract(changes[key]) }
            }
    }
}

fun Receipt.getPaymentsWithChanges(): Map<PaymentType, BigDecimal> {
    // A payment with no payment system throws, so every key in the map is a real type.
    val paymentsMap: Map<PaymentType, BigDecimal> = payments.groupBy { p -> p.paymentPerformer.paymentSystem.run { this?.paymentType } ?: throw RuntimeException("Отсутствует вид оплаты в $p") }
        .mapValues { it.value.map { p -> p.value } }
        .mapValues { (_, values) -> sum(values) }
    val changesMap: Map<PaymentType?, BigDecimal> = printDocuments.map { it.changes }
        .flatMap { it.entries.map { e -> e.key.paymentPerformer.paymentSystem?.paymentType to e.value } }
        .groupBy { it.first }
        .mapValues { it.value.map { v -> v.second } }
        .mapValues { (_, v) -> sum(v) }
    // The keys come only from payments. Change recorded under a type that has no payment is
    // ignored.
    return paymentsMap.mapValues { (type, totalPayment) -> totalPayment - (changesMap[type] ?: BigDecimal.ZERO) }
}

/**
 * When the same position uuid appears in several print documents, the later document wins.
 */
fun Receipt.getDocumentDiscounts(): Map<String, BigDecimal> =
    printDocuments
        .mapNotNull {
            it.discounts?.entries
        }
        .flatten()
        .map { it.key to it.value }
        .toMap()

fun Receipt.getPositionsWithDocumentDiscount(): List<Position> {
    return printDocuments.fold(emptyList<Position>()) { acc, print ->
        acc + (print.positions
            .mapNotNull {
                val positionDiscount = print.discounts?.get(it.uuid)
                if (positionDiscount == null) it
                else {
                    // The discounted unit price is rounded half up to 2 places, so price times
                    // quantity may differ slightly from the discounted total.
                    val price = it
                        .getTotal(positionDiscount)
                        .divide(it.quantity, 2, BigDecimal.ROUND_HALF_UP)
                    Position.Builder.copyFrom(it).setPriceWithDiscountPosition(price).build()
                }
            })
    }
}

/**
 * Splits documentDiscount across positions pro rata to each position's
 * totalWithoutDocumentDiscount; if the receipt total is zero, positions are returned unchanged so
 * the share never divides by zero.
 */
fun Receipt.getPositionsWithDocumentDiscount(documentDiscount: BigDecimal): List<Position> =
    getTotalWithoutDocumentDiscount()  // Всего по документу (граница вычитания скидки)
        .let { d ->
            if (isZero(d)) positions
            else {
                // Остаток суммы и скидки пересчитывается после каждой позиции
                positions.fold<Position, Triple<List<Position>, BigDecimal, BigDecimal>>(Triple(emptyList(), d, documentDiscount)) { (list, total, discount), position ->
                    val positionTotalDiscount = MoneyCalculator.divide(MoneyCalculator.multiply(position.totalWithoutDocumentDiscount, discount), total)
                    // Rounding the per-unit price can leave a remainder. That remainder is taken
                    // from the running total and the running discount, so the last positions take
                    // up what earlier ones could not.
                    val positionDiscountablePrice = position.totalWithoutDocumentDiscount.subtract(positionTotalDiscount)
                    val discountPerQuantity = MoneyCalculator.divide(positionDiscountablePrice, position.quantity)
                    val totalWithoutFrictions = MoneyCalculator.multiply(discountPerQuantity, position.quantity)
                    // The remainder is the difference between the original total and price times
                    // quantity after rounding. It counts as discount already applied to this
                    // position.
                    val positionFrictions = position.totalWithoutDocumentDiscount.subtract(totalWithoutFrictions)
                    val remainingTotal = total.subtract(totalWithoutFrictions)
                    val remainingDiscount = discount.subtract(positionFrictions)
                    Triple(list + Position.Builder.copyFrom(position).setPriceWithDiscountPosition(discountPerQuantity).build(), remainingTotal, remainingDiscount)
                }.first
            }
        }

fun Receipt.Type.getFiscalTitle(): String =
    when (this) {
        Receipt.Type.SELL -> "ПРИХОД"
        Receipt.Type.PAYBACK -> "ВОЗВРАТ ПРИХОДА"
        Receipt.Type.BUY -> "РАСХОД"
        Receipt.Type.BUYBACK -> "ВОЗВРАТ РАСХОДА"
        Receipt.Type.CORRECTION_INCOME -> "КОРРЕКЦИЯ ПРИХОДА"
        Receipt.Type.CORRECTION_OUTCOME -> "КОРРЕКЦИЯ РАСХОДА"
        Receipt.Type.CORRECTION_RETURN_INCOME -> "КОРРЕКЦИЯ ВОЗВРАТА ПРИХОДА"
        Receipt.Type.CORRECTION_RETURN_OUTCOME -> "КОРРЕКЦИЯ ВОЗВРАТА РАСХОДА"
    }

fun Receipt.Type.getTitle(): String =
    when (this) {
        Receipt.Type.SELL -> "Продажа"
        Receipt.Type.PAYBACK -> "Возврат"
        Receipt.Type.BUY -> "Покупка"
        Receipt.Type.BUYBACK -> "Возврат покупки"
        Receipt.Type.CORRECTION_INCOME -> "Коррекция продажи"
        Receipt.Type.CORRECTION_OUTCOME -> "Коррекция покупки"
        Receipt.Type.CORRECTION_RETURN_INCOME -> "Коррекция возврата"
        Receipt.Type.CORRECTION_RETURN_OUTCOME -> "Коррекция возврата покупки"
    }

val Receipt.Type.reversed: Receipt.Type
    get() = when (this) {
        Receipt.Type.SELL -> Receipt.Type.PAYBACK
        Receipt.Type.PAYBACK -> Receipt.Type.SELL
        Receipt.Type.BUY -> Receipt.Type.BUYBACK
        Receipt.Type.BUYBACK -> Receipt.Type.BUY
        Receipt.Type.CORRECTION_INCOME -> Receipt.Type.CORRECTION_RETURN_INCOME
        Receipt.Type.CORRECTION_OUTCOME -> Receipt.Type.CORRECTION_RETURN_OUTCOME
        Receipt.Type.CORRECTION_RETURN_INCOME -> Receipt.Type.CORRECTION_INCOME
        Receipt.Type.CORRECTION_RETURN_OUTCOME -> Receipt.Type.CORRECTION_OUTCOME
    }

fun Receipt.Type.isIncome(): Boolean =
    when (this) {
        Receipt.Type.SELL -> true
        Receipt.Type.PAYBACK -> false
        Receipt.Type.BUY -> false
        Receipt.Type.BUYBACK -> true
        Receipt.Type.CORRECTION_INCOME,
        Receipt.Type.CORRECTION_OUTCOME,
        Receipt.Type.CORRECTION_RETURN_INCOME,
        Receipt.Type.CORRECTION_RETURN_OUTCOME -> TODO()
    }

fun ProductType.getTitle(): String =
    when (this) {
        ProductType.NORMAL,
        ProductType.ALCOHOL_NOT_MARKED,
        ProductType.SHOES_MARKED,
        ProductType.MEDICINE_MARKED,
        ProductType.TYRES_MARKED,
        ProductType.PERFUME_MARKED,
        ProductType.PHOTOS_MARKED,
        ProductType.LIGHT_INDUSTRY_MARKED,
        ProductType.DAIRY_MARKED,
        ProductType.WATER_MARKED,
        ProductType.BIKE_MARKED,
        ProductType.JEWELRY_MARKED,
        ProductType.FUR_MARKED,
        ProductType.LOTTERY_TICKET,
        ProductType.LOTTERY_PRIZE,
        ProductType.ANTISEPTIC_MARKED,
        ProductType.DIETARY_SUPPLEMENTS_MARKED,
        ProductType.JUICE_MARKED,
        ProductType.WHEELCHAIRS_MARKED,
        ProductType.MEDICAL_DEVICES_MARKED,
        ProductType.CAVIAR_MARKED,
        ProductType.VETERINARY_MARKED,
        ProductType.NOT_ALCOHOL_BEER_MARKED,
        ProductType.PET_FOOD_MARKED,
        ProductType.VEGETABLE_OIL_MARKED -> "ТОВАР"
        ProductType.ALCOHOL_MARKED,
        ProductType.TOBACCO_MARKED,
        ProductType.TOBACCO_PRODUCTS_MARKED,
        ProductType.BEER_MARKED_KEG,
        ProductType.BEER_MARKED -> "ПОДАКЦИЗНЫЙ ТОВАР"
        ProductType.SERVICE -> "УСЛУГА"
    }

fun ProductType.isMarked() = when (this) {
    ProductType.NORMAL,
    ProductType.ALCOHOL_NOT_MARKED,
    ProductType.SERVICE,
    ProductType.LOTTERY_TICKET,
    ProductType.LOTTERY_PRIZE -> false
    ProductType.ALCOHOL_MARKED,
    ProductType.TOBACCO_MARKED,
    ProductType.SHOES_MARKED,
    ProductType.MEDICINE_MARKED,
    ProductType.TYRES_MARKED,
    ProductType.PERFUME_MARKED,
    ProductType.PHOTOS_MARKED,
    ProductType.LIGHT_INDUSTRY_MARKED,
    ProductType.TOBACCO_PRODUCTS_MARKED,
    ProductType.DAIRY_MARKED,
    ProductType.WATER_MARKED,
    ProductType.BIKE_MARKED,
    ProductType.JEWELRY_MARKED,
    ProductType.FUR_MARKED,
    ProductType.BEER_MARKED_KEG,
    ProductType.ANTISEPTIC_MARKED,
    ProductType.DIETARY_SUPPLEMENTS_MARKED,
    ProductType.BEER_MARKED,
    ProductType.JUICE_MARKED,
    ProductType.WHEELCHAIRS_MARKED,
    ProductType.MEDICAL_DEVICES_MARKED,
    ProductType.CAVIAR_MARKED,
    ProductType.VETERINARY_MARKED,
    ProductType.NOT_ALCOHOL_BEER_MARKED,
    ProductType.PET_FOOD_MARKED,
    ProductType.VEGETABLE_OIL_MARKED -> true
}

fun ProductType.isAlcohol() = when (this) {
    ProductType.NORMAL,
    ProductType.SERVICE,
    ProductType.TOBACCO_MARKED,
    ProductType.SHOES_MARKED,
    ProductType.MEDICINE_MARKED,
    ProductType.TYRES_MARKED,
    ProductType.PERFUME_MARKED,
    ProductType.PHOTOS_MARKED,
    ProductType.LIGHT_INDUSTRY_MARKED,
    ProductType.TOBACCO_PRODUCTS_MARKED,
    ProductType.DAIRY_MARKED,
    ProductType.WATER_MARKED,
    ProductType.BIKE_MARKED,
    ProductType.JEWELRY_MARKED,
    ProductType.FUR_MARKED,
    ProductType.LOTTERY_TICKET,
    ProductType.LOTTERY_PRIZE,
    ProductType.ANTISEPTIC_MARKED,
    ProductType.DIETARY_SUPPLEMENTS_MARKED,
    ProductType.JUICE_MARKED,
    ProductType.WHEELCHAIRS_MARKED,
    ProductType.MEDICAL_DEVICES_MARKED,
    ProductType.CAVIAR_MARKED,
    ProductType.VETERINARY_MARKED,
    ProductType.NOT_ALCOHOL_BEER_MARKED,
    ProductType.PET_FOOD_MARKED,
    ProductType.VEGETABLE_OIL_MARKED -> false
    ProductType.ALCOHOL_MARKED,
    ProductType.ALCOHOL_NOT_MARKED,
    ProductType.BEER_MARKED_KEG,
    ProductType.BEER_MARKED -> true
}


/**
 * A null settlement method is titled as full settlement.
 */
fun SettlementMethod?.getTitle(): String =
    when (this) {
        is SettlementMethod.FullPrepayment -> "ПРЕДОПЛАТА 100%"
        is SettlementMethod.PartialPrepayment -> "ПРЕДОПЛАТА"
        is SettlementMethod.AdvancePayment -> "АВАНС"
        is SettlementMethod.FullSettlement, null -> "ПОЛНЫЙ РАСЧЕТ"
        is SettlementMethod.PartialSettlement -> "ЧАСТИЧНЫЙ РАСЧЕТ И КРЕДИТ"
        is SettlementMethod.Lend -> "ПЕРЕДАЧА В КРЕДИТ"
        is SettlementMethod.LoanPayment -> "ОПЛАТА КРЕДИТА"
    }

fun Agent.Type.getTitle(): String =
    when (this) {
        Agent.Type.AGENT -> "АГЕНТ"
        Agent.Type.COMMISSIONER -> "КОМИССИОНЕР"
        Agent.Type.ATTORNEY_IN_FACT -> "ПОВЕРЕННЫЙ"
        Agent.Type.PAYMENT_AGENT -> "ПЛ. АГЕНТ"
        Agent.Type.BANK_PAYMENT_AGENT -> "БАНК. ПЛ. АГЕНТ"
    }

fun Subagent.Type.getTitle(): String =
    when (this) {
        Subagent.Type.PAYMENT_SUBAGENT -> "ПЛ. СУБАГЕНТ"
        Subagent.Type.BANK_PAYMENT_SUBAGENT -> "БАНК. ПЛ. СУБАГЕНТ"
    }

val TaxationSystem.title: String
    get() = when (this) {
        TaxationSystem.COMMON -> "ОСН"
        TaxationSystem.SIMPLIFIED_INCOME -> "УСН доход"
        TaxationSystem.SIMPLIFIELD_INCOME_OUTCOME -> "УСН доход-расход"
        TaxationSystem.SINGLE_IMPUTED_INCOME -> "ЕНВД"
        TaxationSystem.SINGLE_AGRICULTURE -> "ЕСХН"
        TaxationSystem.PATENT -> "ПАТЕНТ"
    }

/**
 * Способ расчета списывает продукцию с остатков.
 */
fun SettlementMethod.isWriteOff() =
    when (this) {
        is SettlementMethod.FullPrepayment -> false
        is SettlementMethod.FullSettlement -> true
        is SettlementMethod.AdvancePayment -> false
        is SettlementMethod.Lend -> true
        is SettlementMethod.PartialSettlement -> true
        is SettlementMethod.LoanPayment -> false
        is SettlementMethod.PartialPrepayment -> false
        else -> throw RuntimeException("Неизвестный вид способа расчета.")
    }



fun Purchaser?.normalize(ffdVersion: FfdVersion?): Purchaser? {
    return (if (this == null) null else {
        // A purchaser with only a document number gets its type from that number. All zeros means
        // a natural person, 10 digits a legal entity, 12 digits an entrepreneur, and anything else
        // a natural person.
        if ((documentType == null) && (innNumber == null) && (documentNumber != null)) {
            val type = when {
                documentNumber?.all { d -> d == '0' } == true -> PurchaserType.NATURAL_PERSON
                documentNumber?.length == 10 -> PurchaserType.LEGAL_ENTITY
                documentNumber?.length == 12 -> PurchaserType.ENTREPRENEUR
                else -> PurchaserType.NATURAL_PERSON
            }
            Purchaser(name, documentNumber, null, null, null, type)
        } else this
    })?.run {
        // ФФД 1.05: номер физлица передается в другом поле
        if ((ffdVersion == FfdVersion.V_1_0_5) && (type == PurchaserType.NATURAL_PERSON) && !documentNumber.isNullOrBlank()) {
            // The number moves into the fifth constructor argument and the document number is
            // cleared.
            Purchaser(name, null, null, null, documentNumber, type)
        } else this
    }
}
