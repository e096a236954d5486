/*
 * Turns a receipt, or one of its positions, into a map of text values and fills placeholders
 * written in braces in a template with those values. Each convertToVariablesMap extension reads a
 * possibly null Receipt or Position and stores formatted strings under the keys declared in this
 * object, and render then substitutes every {key} whose key is in that map. Each receipt value is
 * stored under two spellings, a dotted key and a flat key, so a template written with either one
 * resolves. A missing value becomes an empty string, except the receipt date and time, which fall
 * back to the current moment.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context
import java.util.Date
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotorhelpers.api.InventoryService
import ru.lorvabex.helpers.formatDate
import ru.lorvabex.helpers.formatDecimal
import ru.lorvabex.helpers.formatPriceSeparated
import ru.lorvabex.helpers.formatTime
import ru.lorvabex.helpers.replace

object TemplateHelper {

    /**
     * Dotted receipt-level keys. Each one has a flat twin in the next group, and
     * convertToVariablesMap writes the same value under both.
     */
    const val RECEIPT_NUMBER = "receipt.number"
    const val RECEIPT_TYPE = "receipt.type"
    const val RECEIPT_DATE = "receipt.date"
    const val RECEIPT_TIME = "receipt.time"
    const val RECEIPT_POSITIONS_COUNT = "receipt.positionsCount"
    const val RECEIPT_TOTAL_ALL_DISCOUNTS = "receipt.total.allDiscounts"
    const val RECEIPT_TOTAL_POSITIONS_DISCOUNT = "receipt.total.positionsDiscount"
    const val RECEIPT_TOTAL_WITHOUT_DISCOUNT = "receipt.total.withoutDiscount"
    const val RECEIPT_DISCOUNT_SUM = "receipt.discount.sum"
    const val RECEIPT_DISCOUNT_PERCENTS = "receipt.discount.percents"
    const val RECEIPT_DISCOUNT_TOTAL_SUM = "receipt.totalDiscount.sum"
    const val RECEIPT_DISCOUNT_TOTAL_PERCENTS = "receipt.totalDiscount.percents"
    const val CASHIER_FULL_NAME = "receipt.cashierFullName"

    /**
     * Flat receipt-level spellings. Renaming one changes which placeholders templates can use.
     */
    const val RECEIPT_NUMBER_2 = "receiptNumber"
    const val RECEIPT_TYPE_2 = "receiptType"
    const val RECEIPT_DATE_2 = "receiptDate"
    const val RECEIPT_TIME_2 = "receiptTime"
    const val RECEIPT_POSITIONS_COUNT_2 = "positionsCount"
    const val RECEIPT_TOTAL_ALL_DISCOUNTS_2 = "receiptTotal.allDiscounts"
    const val RECEIPT_TOTAL_POSITIONS_DISCOUNT_2 = "receiptTotal.positionsDiscount"
    const val RECEIPT_TOTAL_WITHOUT_DISCOUNT_2 = "receiptTotal.withoutDiscount"
    const val RECEIPT_DISCOUNT_SUM_2 = "receiptDiscount.sum"
    const val RECEIPT_DISCOUNT_PERCENTS_2 = "receiptDiscount.percents"
    const val RECEIPT_DISCOUNT_TOTAL_SUM_2 = "discountTotal.sum"
    const val RECEIPT_DISCOUNT_TOTAL_PERCENTS_2 = "discountTotal.percents"
    const val CASHIER_FULL_NAME_2 = "cashierFullName"

    /**
     * These are format patterns, not keys. %d is replaced with the 1-based position number, so the
     * position at index 0 yields "positions.1.name".
     */
    const val POSITION_NAME = "positions.%d.name"
    const val POSITION_MEASURE_NAME = "positions.%d.measureName"
    const val POSITION_CODE = "positions.%d.code"
    const val POSITION_BARCODE = "positions.%d.barcode"
    const val POSITION_DESCRIPTION = "positions.%d.description"
    const val POSITION_DISCOUNT_SUM = "positions.%d.discount.sum"
    const val POSITION_DISCOUNT_PERCENTS = "positions.%d.discount.percents"

    /**
     * Keys for the map of a single position. They carry no index, so a template rendered with this
     * map describes one position. POSITION_ARTICLE_NUMBER_2 has no dotted counterpart.
     */
    const val POSITION_NAME_2 = "positionName"
    const val POSITION_MEASURE_NAME_2 = "positionMeasureName"
    const val POSITION_CODE_2 = "positionCode"
    const val POSITION_BARCODE_2 = "positionBarcode"
    const val POSITION_DESCRIPTION_2 = "positionDescription"
    const val POSITION_DISCOUNT_SUM_2 = "positionDiscount.sum"
    const val POSITION_DISCOUNT_PERCENTS_2 = "positionDiscount.percents"
    const val POSITION_ARTICLE_NUMBER_2 = "positionArticleNumber"

    /**
     * Only placeholders whose key is present in variables are replaced. Any other {text} is left
     * in the output exactly as written.
     */
    fun render(template: String, variables: Map<String, String>): String {
        // names written in braces, e.g. {receiptNumber}
        val regex = Regex("""\{.*?\}""")
        // The lazy .*? ends each match at the first closing brace, so "{a} and {b}" yields the
        // keys "a" and "b" rather than one long span. substring then strips the two braces.
        val keys = regex
            .findAll(template)
            .map { it.value.substring(1, it.value.length - 1) }
            .toList()
        // The key list is collected from the untouched template first, so a replacement value that
        // itself contains braces is not scanned for further keys.
        return StringBuilder(template).apply {
            // For each found key, the imported replace helper is called on the builder with the
            // key wrapped back in braces.
            keys.forEach { key ->
                variables[key]?.let { value ->
                    replace("{$key}", value)
                }
            }
        }.toString()
    }

    /**
     * Builds the map in insertion order with LinkedHashMap. For a null receipt, every
     * receipt-level key is still present and holds "", apart from the date and time keys. The
     * cashier keys can still be filled, and no position keys are added.
     */
    fun Receipt?.convertToVariablesMap(context: Context): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        map[RECEIPT_NUMBER] = this?.header?.number ?: ""
        map[RECEIPT_NUMBER_2] = this?.header?.number ?: ""
        map[RECEIPT_TYPE] = this?.header?.type?.getTitle() ?: ""
        map[RECEIPT_TYPE_2] = this?.header?.type?.getTitle() ?: ""
        // With no header date, the current Date() is used, so the printed date and time are the
        // moment of rendering.
        val date = this?.header?.date ?: Date()
        map[RECEIPT_DATE] = date.formatDate()
        map[RECEIPT_DATE_2] = date.formatDate()
        map[RECEIPT_TIME] = date.formatTime()
        map[RECEIPT_TIME_2] = date.formatTime()
        map[RECEIPT_POSITIONS_COUNT] = this?.positions?.size?.toString() ?: ""
        map[RECEIPT_POSITIONS_COUNT_2] = this?.positions?.size?.toString() ?: ""
        map[RECEIPT_TOTAL_ALL_DISCOUNTS] = this
            ?.let { getTotal(it) }
            ?.formatPriceSeparated()
            ?: ""
        map[RECEIPT_TOTAL_ALL_DISCOUNTS_2] = this
            ?.let { getTotal(it) }
            ?.formatPriceSeparated()
            ?: ""
        map[RECEIPT_TOTAL_POSITIONS_DISCOUNT] = this
            ?.let { getTotalWithoutDocumentDiscount(it) }
            ?.formatPriceSeparated()
            ?: ""
        map[RECEIPT_TOTAL_POSITIONS_DISCOUNT_2] = this
            ?.let { getTotalWithoutDocumentDiscount(it) }
            ?.formatPriceSeparated()
            ?: ""
        // This total is computed from the position list alone, while the two totals above are
        // computed from the whole receipt.
        map[RECEIPT_TOTAL_WITHOUT_DISCOUNT] = this
            ?.positions
            ?.let { getTotalWithoutDiscounts(it) }
            ?.formatPriceSeparated()
            ?: ""
        map[RECEIPT_TOTAL_WITHOUT_DISCOUNT_2] = this
            ?.positions
            ?.let { getTotalWithoutDiscounts(it) }
            ?.formatPriceSeparated()
            ?: ""
        map[RECEIPT_DISCOUNT_SUM] = this?.discount?.formatPriceSeparated() ?: ""
        map[RECEIPT_DISCOUNT_SUM_2] = this?.discount?.formatPriceSeparated() ?: ""
        // Percentages go through formatDecimal(1), and sums go through formatPriceSeparated.
        map[RECEIPT_DISCOUNT_PERCENTS] = this?.let { getReceiptDiscountPercents(it) }?.formatDecimal(1) ?: ""
        map[RECEIPT_DISCOUNT_PERCENTS_2] = this?.let { getReceiptDiscountPercents(it) }?.formatDecimal(1) ?: ""
        map[RECEIPT_DISCOUNT_TOTAL_SUM] = this?.let { getDiscountTotalSum(it) }?.formatPriceSeparated() ?: ""
        map[RECEIPT_DISCOUNT_TOTAL_SUM_2] = this?.let { getDiscountTotalSum(it) }?.formatPriceSeparated() ?: ""
        map[RECEIPT_DISCOUNT_TOTAL_PERCENTS] = this?.let { getDiscountTotalPercents(it) }?.formatDecimal(1) ?: ""
        map[RECEIPT_DISCOUNT_TOTAL_PERCENTS_2] = this?.let { getDiscountTotalPercents(it) }?.formatDecimal(1) ?: ""
        // The cashier is the user currently authenticated on the device, not a value read from the
        // receipt. If there is no such user, both cashier keys hold "".
        val user = UserApi.getAuthenticatedUser(context)
        map[CASHIER_FULL_NAME] = user?.let { getFullName(it) } ?: ""
        map[CASHIER_FULL_NAME_2] = user?.let { getFullName(it) } ?: ""
        // Per-position keys are numbered from 1 in list order, so a template refers to the first
        // position as positions.1.
        this?.positions?.forEachIndexed { index, position ->
            val positionNumber = index + 1
            map[String.format(POSITION_DISCOUNT_SUM, positionNumber)] =
                position.discountPositionSum.formatPriceSeparated()
            map[String.format(POSITION_DISCOUNT_PERCENTS, positionNumber)] =
                position.discountPercents.formatDecimal(1)
            map[String.format(POSITION_CODE, positionNumber)] = position.productCode ?: ""
            map[String.format(POSITION_NAME, positionNumber)] = position.name ?: ""
            map[String.format(POSITION_MEASURE_NAME, positionNumber)] = position.measure.name
            // The description needs an inventory lookup by product UUID. It stays "" when the
            // position has no UUID, when the lookup returns null, or when the item found is not a
            // ProductItem.Product.
            map[String.format(POSITION_DESCRIPTION, positionNumber)] = position
                .productUuid
                ?.let { InventoryService.getProductByUuid(context, it) }
                ?.let {
                    if (it is ProductItem.Product) it.description ?: "" else ""
                }
                ?: ""
            map[String.format(POSITION_BARCODE, positionNumber)] = position.barcode ?: ""
        }
        return map
    }

    /**
     * The same fields as the per-position keys above, but under unindexed keys. A null position
     * yields every key with "".
     */
    fun Position?.convertToVariablesMap(context: Context): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        map[POSITION_DISCOUNT_SUM_2] = this?.discountPositionSum?.formatPriceSeparated() ?: ""
        map[POSITION_DISCOUNT_PERCENTS_2] = this?.discountPercents?.formatDecimal(1) ?: ""
        map[POSITION_CODE_2] = this?.productCode ?: ""
        // Always empty: no value from the position is written here.
        map[POSITION_ARTICLE_NUMBER_2] = ""
        map[POSITION_NAME_2] = this?.name ?: ""
        map[POSITION_MEASURE_NAME_2] = this?.measure?.name ?: ""
        // The lookup is the same as in the receipt map and falls back to "" in the same three
        // cases.
        map[POSITION_DESCRIPTION_2] = this
            ?.productUuid
            ?.let { InventoryService.getProductByUuid(context, it) }
            ?.let {
                if (it is ProductItem.Product) it.description ?: "" else ""
            }
            ?: ""
        map[POSITION_BARCODE_2] = this?.barcode ?: ""
        return map
    }

    // Plain-function forms of the receipt extensions used above.
    private fun getTotal(receipt: Receipt) = receipt.getTotal()
    private fun getTotalWithoutDocumentDiscount(receipt: Receipt) = receipt.getTotalWithoutDocumentDiscount()
    private fun getTotalWithoutDiscounts(positions: Collection<Position>) = positions.getTotalWithoutDiscounts()
    private fun getReceiptDiscountPercents(receipt: Receipt) = receipt.getReceiptDiscountPercents()
    private fun getDiscountTotalSum(receipt: Receipt) = receipt.getDiscountTotalSum()
    private fun getDiscountTotalPercents(receipt: Receipt) = receipt.getDiscountTotalPercents()

}
