/*
 * Collects the product values printed on a label from one of four sources: a receipt position, a
 * catalogue product, free-form field strings, or bare strings. Each constructor sets every field
 * once. The getters then derive formatted price, unit (per kg or litre) price, discounts, total
 * and combined name/total text from those fields. When price is null, priceString is the text
 * printed instead.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.data

import android.content.Context
import ru.evotor.framework.inventory.ProductItem.Product
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.TaxNumber
import ru.lorvabex.evotorhelpers.ReceiptsHelper
import ru.lorvabex.evotorhelpers.getAnyBarcode
import ru.lorvabex.evotorhelpers.toProduct
import ru.lorvabex.helpers.Constants
import ru.lorvabex.helpers.formatDecimal
import ru.lorvabex.helpers.formatPrice
import ru.lorvabex.helpers.isZero
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

open class ProductData {

    val product: Product
    val price: BigDecimal?
    private val priceString: String
    val priceOld: BigDecimal?
    val name: String
    val barcode: String?
    val quantity: BigDecimal

    // из позиции чека: цена с учетом скидки на позицию и ШК позиции
    constructor(context: Context, position: Position) {
        this.product = position.toProduct(context)
        price = position.priceWithDiscountPosition
        priceString = this.price.formatPrice()
        priceOld = position.price
        name = position.name
        barcode = position.barcode ?: product.getAnyBarcode(context)
        quantity = position.quantity
    }

    // из товара
    constructor(source: Product, barcode: String?, oldProductPrice: BigDecimal?) {
        this.product = source
        // compareTo ignores scale, so 0 and 0.00 both mean no price and the label gets an empty
        // price.
        if (BigDecimal.ZERO.compareTo(source.price) == 0) {
            this.price = null
            this.priceString = ""
        } else {
            this.price = source.price.setScale(2, RoundingMode.HALF_UP)
            this.priceString = this.price.toPlainString()
        }
        // The old price is kept only if it is strictly above the current one: old 120 with price
        // 100 keeps 120, while old 100 gives null.
        priceOld = if (oldProductPrice != null && oldProductPrice.compareTo(source.price) > 0)
            oldProductPrice
        else
            null
        name = source.name
        this.barcode = barcode
        quantity = BigDecimal.ONE
    }

    // из произвольных строк полей (они могут не совпадать с товаром)
    constructor(source: Product, barcode: String?, priceString: String?, name: String?, oldProductPrice: BigDecimal?) {
        val priceBD = priceString?.toBigDecimalOrNull()
        this.product = source
        // A parseable price on a kg product is treated as a weighed amount, and price keeps the
        // catalogue per-kg price.
        price = if (source.measure.name == "кг" && priceBD != null)
            // значится, что это весовой товар
            source.price
        else {
            if (!priceString.isNullOrBlank() && priceString.lines().size <= 1)
                // произвольная однострочная цена, печатается строкой как есть
                null
            else
                // пустые или многострочные поля, кол-во посчитаем ниже
                source.price
        }
        this.priceString = priceString ?: ""
        priceOld = if (oldProductPrice != null && oldProductPrice.compareTo(source.price) > 0)
            oldProductPrice
        else
            null
        this.name = name ?: ""
        this.barcode = barcode
        // With no usable price, quantity stays one, since nothing can be divided.
        quantity = if (price == null || price.isZero)
            BigDecimal.ONE
        else {
            // количество: из весовой цены, иначе из скобок "(кол-во ЕИ)" в конце имени
            val weightedQuantity =
                if (source.measure.name == "кг" && priceBD != null)
                    // For example, field text "250" with a per-kg price of 500 gives a quantity of
                    // 0.500.
                    priceBD.divide(price, 3, RoundingMode.HALF_UP)
                else
                    null

            val bracketedQuantity = if (priceString != null && priceString.lines().size > 1 && name != null) {
                // This matches a name ending like " (1,5 кг)", which is the form combinedName
                // writes. A comma decimal is turned into a dot before parsing.
                Regex("""\s{1}\(([\d.,]+)\s{1}${source.measure.name}\)$""")
                    .find(name)
                    ?.groupValues
                    ?.get(1)
                    ?.replace(',', '.')
                    ?.toBigDecimalOrNull()
            } else null

            // The weighed quantity wins over the bracketed one; if neither is found, quantity is
            // one.
            weightedQuantity ?: bracketedQuantity ?: BigDecimal.ONE
        }
    }

    // из набора строк
    constructor(name: String?, price: String?, barcode: String?, code: String?) {
        // Builds a throwaway product with a random UUID, a zero price when the text is not
        // numeric, and an empty measure.
        this.product = Product(
            UUID.randomUUID().toString(),
            null,
            code,
            name ?: "",
            TaxNumber.NO_VAT,
            ProductType.NORMAL,
            price?.toBigDecimalOrNull() ?: BigDecimal.ZERO,
            null,
            BigDecimal.ONE,
            "",
            Measure("", 0, ReceiptsHelper.measureNameToCode("")),
            null,
            null,
            null,
            null,
            null,
            null,
            null
        )

        // Non-numeric price text leaves price null, so getPriceString prints the raw text.
        this.price = price?.toBigDecimalOrNull()
        this.priceString = price ?: ""
        this.priceOld = null
        this.name = name ?: ""
        this.barcode = barcode
        this.quantity = BigDecimal.ONE
    }

    fun getBasePrice(): BigDecimal? {
        // The volume comes first from grams or millilitres divided by 1000, then from kilograms or
        // litres, and defaults to 1.
        val fullPrice = price ?: return null

        // объем/вес из имени товара: граммы и миллилитры переводятся в кг и литры
        val volume = Regex("(\\d[\\d\\.,]*)\\s*(г$|гр|г[\\s\\.,;:\\*]|мл)")
            .find(name)
            ?.groupValues
            ?.get(1)
            ?.replace(',', '.')
            ?.toBigDecimalOrNull()
            ?.divide(BigDecimal("1000"))
            ?: Regex("(\\d+([\\.,]\\d+)?)\\s*(кг|l|l$|л$|л[\\s\\.,\\*(])")
                .find(name)
                ?.groupValues
                ?.get(1)
                ?.replace(',', '.')
                ?.toBigDecimalOrNull()
            ?: BigDecimal.ONE

        // The pattern without '*' is tried first, so a count with a unit is preferred over a '*'
        // separator.
        val amountString =
            Regex("([\\d\\.,]+)\\s*(шт|x|пак|саш|пир|кап|таб|рул|х)")
                .find(name) ?: Regex("([\\d\\.,]+)\\s*(шт|x|пак|саш|пир|кап|таб|рул|х|\\*)")
                .find(name)

        // A fractional or unparsed count such as "1,5" fails toIntOrNull and falls back to 1.
        val amount = amountString?.groupValues?.get(1)?.toIntOrNull() ?: 1

        // Worked example: price 90 and name "Milk 900 мл 2 шт" give volume 0.9 and 100.00 per
        // litre, then divided by amount 2 this gives 50.00.
        val singleVolumePrice = fullPrice.divide(volume, 2, RoundingMode.HALF_UP)

        return singleVolumePrice.divide(amount.toBigDecimal(), 2, RoundingMode.HALF_UP)
    }

    val basePriceString: String? get() {
        val basePrice = getBasePrice()

        return if (basePrice == null)
            null
        else
            basePrice.formatPrice()
    }

    fun getPriceString(): String {
        return price?.formatPrice() ?: priceString
    }

    val priceOldString: String? get() {
        val price = priceOld

        return if (price == null)
            null
        else
            price.formatPrice()
    }

    fun getAbsoluteDiscount(): BigDecimal? {
        // A discount exists only when there is a price and an old price above it; otherwise the
        // result is null.
        val price = price ?: return null

        val absoluteDiscount: BigDecimal? = priceOld?.subtract(price)

        return if (absoluteDiscount != null && absoluteDiscount > BigDecimal.ZERO) {
            absoluteDiscount
        } else {
            null
        }
    }

    val absoluteDiscountString: String? get() {
        val absoluteDiscount = getAbsoluteDiscount()

        return if (absoluteDiscount == null)
            null
        else
            absoluteDiscount.formatPrice()
    }

    val percentDiscountString: String? get() {
        // Example: old price 120 and price 90 give 30 × 100 / 120 = 25, rounded to a whole number
        // before the % sign is added.
        val priceOld = priceOld ?: return null

        val absoluteDiscount = getAbsoluteDiscount()

        val percentDiscount = absoluteDiscount
            ?.multiply(Constants.HUNDRED)
            ?.divide(priceOld, 0, RoundingMode.HALF_UP)

        return percentDiscount?.let { it.formatDecimal(0) }?.let{ "${it}%" }
    }

    val code: String? get() {
        return product.code
    }

    val description: String? get() {
        return product.description
    }

    val measureName: String get() {
        return product.measure.name
    }

    /**
     * The total is null when there is no numeric price.
     */
    fun getTotal() = price?.times(quantity)

    /**
     * Without a total, the plain price text is printed.
     */
    val totalString get() = getTotal()?.let { it.formatPrice() } ?: getPriceString()

    val combinedName: String get() {
        // compareTo treats 1.000 as one, so no quantity suffix is added for it.
        val quantityStr = if (quantity.compareTo(BigDecimal.ONE) == 0)
            null
        else
            quantity

        // Example: name "Apples", quantity 0.500, measure кг gives "Apples (0.5 кг)".
        return "$name${quantityStr?.let { " (${it.stripTrailingZeros().toPlainString()} ${measureName})" } ?: ""}"
    }

    /**
     * When the quantity is not one, a CR LF line with the price for one unit follows the total.
     */
    val combinedTotal: String get() = "${totalString}${if (quantity.compareTo(BigDecimal.ONE) == 0)
        ""
    else
        price?.let { " руб. \r\n1 ${measureName} = ${it.formatPrice()}" } ?: ""}"
}
