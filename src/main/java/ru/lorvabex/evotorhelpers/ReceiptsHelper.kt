/*
 * Collects helpers for Evotor receipts. It loads a receipt through the integration library or a
 * local ReceiptApi, picked by the installed EvotorPOS version, and polls until payments appear. It
 * also reads receipt headers, counts and numbers from the receipts content provider. Money helpers
 * compute totals, discounts, change and payment sums from positions and print documents, and
 * spread a document discount across positions with BigDecimal rounding. Lists of position changes
 * (add, edit, remove) are applied or merged under the position uuid, and
 * generatePrintReceiptsGroupedByTaxationSystem splits positions by taxation system, giving each
 * print receipt its share of payments and discount. Top-level extensions add titles, type checks,
 * builder conversions and purchaser normalization.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

import ru.evotor.devices.commons.exception.DeviceServiceOperationOnMainThreadException
import ru.evotor.framework.core.action.event.receipt.changes.position.IPositionChange
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionAdd
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionEdit
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionRemove
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Payment
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.PrintGroup
import ru.evotor.framework.receipt.Purchaser
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.ReceiptApi
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.receipt.TaxationSystem
import ru.evotor.framework.receipt.position.Mark.RawMark
import ru.lorvabex.evotorhelpers.extras.SectionExtraKey
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import ru.lorvabex.helpers.data.getBooleanOrNull
import ru.lorvabex.helpers.divideProportionally
import ru.lorvabex.helpers.isZero
import ru.evotor.framework.calculator.MoneyCalculator
import ru.evotor.framework.counterparties.collaboration.agent_scheme.Agent
import ru.evotor.framework.counterparties.collaboration.agent_scheme.Subagent
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.kkt.FfdVersion
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.ExtraKey
import ru.evotor.framework.receipt.PurchaserType
import ru.evotor.framework.receipt.position.Mark
import ru.evotor.framework.receipt.position.SettlementMethod
import ru.lorvabex.evotorhelpers.api.InventoryService
import ru.lorvabex.evotorhelpers.extras.ProxyExtra
import ru.lorvabex.helpers.Constants
import ru.lorvabex.helpers.formatDecimal
import ru.lorvabex.helpers.md5
import ru.lorvabex.helpers.sum

/**
 * Класс, упрощающий работу с чеками в Эвоторе.
 */

@Suppress("DEPRECATION")
object ReceiptsHelper {

    /**
     * Picks the receipt source by EvotorPOS version. Version EVOTOR_POS_6_24 or newer uses the
     * integration-library ReceiptApi, and anything older uses the ReceiptApi in this package's api
     * subpackage. No fallback happens between them here, so an exception from either call reaches
     * the caller.
     */
    @Deprecated(
        "Необходимо использовать метод из integration-library",
        level = DeprecationLevel.WARNING
    )
    @JvmStatic
    fun getReceipt(context: Context, receiptType: Receipt.Type): Receipt? {
        // A null version means EvotorPOS could not be found, and that ends in a RuntimeException
        // rather than a null receipt.
        val version = PackageHelper.getEvotorPOSVersion(context) ?: throw RuntimeException("EvotorPOS не найден")

        return if (version >= PackageHelper.EVOTOR_POS_6_24) {
            ReceiptApi.getReceipt(context, receiptType)
        } else {
            ru.lorvabex.evotorhelpers.api.ReceiptApi.getReceipt(context, receiptType)
        }
    }

    /**
     * Lookup by uuid. On new enough EvotorPOS it tries the integration-library ReceiptApi first,
     * and on any exception it retries with the local ReceiptApi, so a failure is only seen if the
     * fallback also throws. Older versions go straight to the local API.
     */
    @Deprecated(
        "Необходимо использовать метод из integration-library",
        level = DeprecationLevel.WARNING
    )
    @JvmStatic
    fun getReceipt(context: Context, receiptUuid: String): Receipt? {
        val version = PackageHelper.getEvotorPOSVersion(context) ?: throw RuntimeException("EvotorPOS не найден")

        return if (version >= PackageHelper.EVOTOR_POS_6_24) {

            // The catch covers every Exception type, so even a programming error in the first call
            // is hidden by the fallback attempt.
            try {
                ReceiptApi.getReceipt(context, receiptUuid)
            } catch (ex: Exception) {
                ru.lorvabex.evotorhelpers.api.ReceiptApi.getReceipt(context, receiptUuid)
            }

        } else {
            ru.lorvabex.evotorhelpers.api.ReceiptApi.getReceipt(context, receiptUuid)
        }
    }

    /**
     * Получение полной информации о чеке с ожиданием проводки платежа
     *
     * @param context контекст
     * @param receiptUuid uuid продажи
     * @param receiptType если уже известно, продажа или возврат продажи, то можно указать этот параметр дабы не искать
     * @param checkPayments требовать наличие платежей в чеке
     */
    @JvmStatic
    @JvmOverloads
    fun loadReceipt(
        context: Context,
        receiptUuid: String,
        receiptType: Receipt.Type? = null,
        checkPayments: Boolean = true
    ): Receipt? {

        // The receipt is fetched up to 13 times. The checks tighten in steps: first any complete
        // receipt by uuid, then a current PAYBACK receipt whose uuid matches, then a one-second
        // retry, then a polling loop that looks at print-document payments. Any result, even null,
        // comes back after the loop.
        var receipt: Receipt? = null

        // Exceptions are swallowed, so a failed first fetch only leaves receipt null and lets the
        // fallbacks below run.
        try {
            receipt = getReceipt(context, receiptUuid)
        } catch (ignore: Exception) {
        }

        // Counts as ready when the header has both a number and a date and, if checkPayments is
        // true, receipt.payments is non-empty. With checkPayments false, a numbered and dated
        // receipt returns at once.
        if (receipt != null && receipt.header.number != null && receipt.header.date != null && (receipt.payments.isNotEmpty() || !checkPayments)) {
            return receipt
        }

        // Only for PAYBACK, and only when the uuid lookup found nothing, it falls back to the
        // current receipt of that type. Because that receipt may be a different one, the next
        // check also compares its uuid with receiptUuid.
        if (receipt == null && receiptType == Receipt.Type.PAYBACK) {
            try {
                receipt = getReceipt(context, receiptType)
            } catch (ignore: Exception) {
            }
        }

        // Same readiness rule as above plus a uuid match. This keeps a current PAYBACK receipt
        // that belongs to another sale from being returned.
        if (receipt != null && receipt.header.uuid == receiptUuid && receipt.header.number != null && receipt.header.date != null && (receipt.payments.isNotEmpty() || !checkPayments)) {
            return receipt
        }

        // Everything below sleeps, so calling on the main thread throws here. Main-thread callers
        // can only get a result from the two non-blocking returns above.
        DeviceServiceOperationOnMainThreadException.throwIfMainThread()

        // One pause of one second, then a retry, when the receipt is missing, belongs to another
        // uuid, or has no payments yet. A receipt that only lacks a number or date skips this
        // pause and goes straight to the loop.
        if (receipt == null || receipt.header.uuid != receiptUuid || receipt.payments.isEmpty()) {
            Thread.sleep(1000)
            try {
                receipt = getReceipt(context, receiptUuid)
            } catch (ignore: Exception) {
            }
        }

        // 0..10 is inclusive, so there are 11 checks with up to 11 one-second sleeps. Unlike the
        // earlier fetches, getReceipt here is not wrapped in try, so an exception during polling
        // reaches the caller.
        for (i in 0..10) {
            // Returns once a print document has payments attached, or at once when payments are
            // not required.
            if (receipt != null && (receipt.printDocuments.any { it.payments.isNotEmpty() } || !checkPayments)) {
                return receipt
            }

            Thread.sleep(1000)
            receipt = getReceipt(context, receiptUuid)
        }

        // When polling runs out, the last fetched value comes back as it is. It may be null or
        // still lack payments, so callers must check it themselves.
        return receipt
    }

    /**
     * Converts each array element with deserializePosition and keeps the array order.
     * getJSONObject throws JSONException when an element is not an object, so one bad element
     * stops the whole array.
     */
    @JvmStatic
    @Deprecated("Использовать PositionConverter")
    private fun deserializePositions(positionsJson: JSONArray): Collection<Position> {
        val positions = mutableListOf<Position>()
        for (i in 0 until positionsJson.length()) {
            val jsonObject = positionsJson.getJSONObject(i)
            positions.add(deserializePosition(jsonObject))
        }

        return positions
    }

    /**
     * Inverse of deserializePositions. saveUuid is passed to every position, so either all uuids
     * are kept or all are replaced.
     */
    @JvmStatic
    @Deprecated("Использовать PositionConverter")
    private fun serializePositions(positions: Collection<Position>, saveUuid: Boolean): JSONArray {
        val positionsJSON = JSONArray()

        for (position in positions) {
            positionsJSON.put(serializePosition(position, saveUuid))
        }

        return positionsJSON
    }

    /**
     * Writes the legacy position format that deserializePosition reads back. putOpt skips null
     * values, so nullable fields such as taxNumber, mark or the alcohol attributes are simply left
     * out; the reader checks has("taxNumber") for that reason.
     */
    @JvmStatic
    @Deprecated("Использовать PositionConverter")
    private fun serializePosition(position: Position, saveUuid: Boolean): JSONObject {
        val positionJSON = JSONObject()
        // With saveUuid false, each call makes a fresh random uuid. Serializing the same position
        // twice then gives two different uuids, so the copies no longer match the original by
        // uuid.
        if (saveUuid) {
            positionJSON.putOpt("uuid", position.uuid)
        } else {
            positionJSON.putOpt("uuid", UUID.randomUUID().toString())
        }
        positionJSON.putOpt("productUuid", position.productUuid)
        positionJSON.putOpt("name", position.name)
        positionJSON.putOpt("measureName", position.measureName)
        positionJSON.putOpt("measurePrecision", position.measurePrecision)
        // Price and quantity are written as plain strings so the scale survives without exponent
        // notation. deserializePosition parses them back with the BigDecimal string constructor.
        positionJSON.putOpt("price", position.price.toPlainString()) // Цена
        positionJSON.putOpt("quantity", position.quantity.toPlainString())
        // The key priceWithDiscount, like alcoholProductKind below, is one that
        // PositionConverter.deserialize looks for to send JSON down the legacy deserializePosition
        // path.
        positionJSON.putOpt("priceWithDiscount", position.priceWithDiscountPosition) // Цена со скидкой
        positionJSON.putOpt("barcode", position.barcode)
        positionJSON.putOpt("taxNumber", position.taxNumber?.toString())
        // Stored by enum name, because deserializePosition restores it with ProductType.valueOf.
        // Renaming an enum constant breaks reading data written earlier.
        positionJSON.putOpt("productType", position.productType.name)
        positionJSON.putOpt("mark", position.mark)
        positionJSON.putOpt("alcoholByVolume", position.alcoholByVolume?.toPlainString())
        positionJSON.putOpt("alcoholProductKind", position.alcoholProductKindCode)
        positionJSON.putOpt("tareVolume", position.tareVolume?.toPlainString())
        return positionJSON
    }

    /**
     * Builds a Position from the legacy JSON. The measure code is derived from the measure name
     * through measureNameToCode and is never read from the JSON. A missing or non-numeric price,
     * quantity or priceWithDiscount makes the BigDecimal constructor throw NumberFormatException.
     */
    @JvmStatic
    @Deprecated("Использовать PositionConverter")
    private fun deserializePosition(item: JSONObject): Position {

        val measure = Measure(
            item.optString("measureName"),
            item.optInt("measurePrecision"),
            measureNameToCode(item.optString("measureName"))
        )

        // productUuid uses optString with a null fallback, so a missing key gives a position with
        // no product link rather than a placeholder value.
        val builder = Position.Builder.newInstance(
            item.optString("uuid"),
            item.optString("productUuid", null),
            item.optString("name"),
            measure,
            BigDecimal(item.optString("price")),
            BigDecimal(item.optString("quantity"))
        )
            .setPriceWithDiscountPosition(BigDecimal(item.optString("priceWithDiscount")))
            .setBarcode(item.optString("barcode"))
            .setTaxNumber(if (item.has("taxNumber")) TaxNumber.valueOf(item.optString("taxNumber")) else null)


        // The product type decides which typed builder step runs. ProductType.valueOf throws
        // IllegalArgumentException for a name it does not know, and a missing productType key
        // fails the same way.
        return when (ProductType.valueOf(item.optString("productType"))) {
            ProductType.NORMAL -> builder.build()

            ProductType.SERVICE -> builder.toService().build()

            // Marked alcohol needs the mark, the strength, the kind code and the tare volume.
            // alcoholProductKind is read with optLong, so a missing kind becomes 0, while missing
            // strength or tare volume makes BigDecimal throw.
            ProductType.ALCOHOL_MARKED -> builder.toAlcoholMarked(
                RawMark(item.optString("mark")),
                BigDecimal(item.optString("alcoholByVolume")),
                item.optLong("alcoholProductKind"),
                BigDecimal(item.optString("tareVolume"))
            ).build()

            // Same attributes as marked alcohol but without a mark.
            ProductType.ALCOHOL_NOT_MARKED -> builder.toAlcoholNotMarked(
                BigDecimal(item.optString("alcoholByVolume")),
                item.optLong("alcoholProductKind"),
                BigDecimal(item.optString("tareVolume"))
            ).build()

            // This and the single-argument branches below need only the mark string, wrapped as a
            // RawMark.
            ProductType.TOBACCO_MARKED -> builder.toTobaccoMarked(RawMark(item.optString("mark"))).build()

            ProductType.SHOES_MARKED -> builder.toShoesMarked(RawMark(item.optString("mark"))).build()

            ProductType.MEDICINE_MARKED -> builder.toMedicineMarked(RawMark(item.optString("mark"))).build()

            ProductType.TYRES_MARKED -> builder.toTyresMarked(RawMark(item.optString("mark"))).build()

            ProductType.PERFUME_MARKED -> builder.toPerfumeMarked(RawMark(item.optString("mark"))).build()

            ProductType.PHOTOS_MARKED -> builder.toPhotosMarked(RawMark(item.optString("mark"))).build()

            ProductType.LIGHT_INDUSTRY_MARKED -> builder.toLightIndustryMarked(RawMark(item.optString("mark"))).build()

            ProductType.TOBACCO_PRODUCTS_MARKED -> builder.toTobaccoProductsMarked(RawMark(item.optString("mark"))).build()

            ProductType.DAIRY_MARKED -> builder.toDairyMarked(RawMark(item.optString("mark"))).build()

            ProductType.WATER_MARKED -> builder.toWaterMarked(RawMark(item.optString("mark"))).build()

            ProductType.BIKE_MARKED -> builder.toBikeMarked(RawMark(item.optString("mark"))).build()

            ProductType.JEWELRY_MARKED -> builder.toJewelryMarked(RawMark(item.optString("mark"))).build()

            ProductType.FUR_MARKED -> builder.toFurMarked(RawMark(item.optString("mark"))).build()

            // Lottery tickets and prizes carry no mark or extra attributes, so the builder only
            // switches type.
            ProductType.LOTTERY_TICKET -> builder.toLotteryTicket().build()

            ProductType.LOTTERY_PRIZE -> builder.toLotteryPrize().build()

            // Keg beer and bottled beer (below) need the same four attributes as marked alcohol.
            ProductType.BEER_MARKED_KEG -> builder.toBeerMarkedKeg(
                RawMark(item.optString("mark")),
                BigDecimal(item.optString("alcoholByVolume")),
                item.optLong("alcoholProductKind"),
                BigDecimal(item.optString("tareVolume"))
            ).build()

            ProductType.ANTISEPTIC_MARKED -> builder.toAntisepticMarked(RawMark(item.optString("mark"))).build()

            ProductType.DIETARY_SUPPLEMENTS_MARKED -> builder.toDietarySupplementsMarked(RawMark(item.optString("mark"))).build()

            ProductType.BEER_MARKED -> builder.toBeerMarked(
                RawMark(item.optString("mark")),
                BigDecimal(item.optString("alcoholByVolume")),
                item.optLong("alcoholProductKind"),
                BigDecimal(item.optString("tareVolume"))
            ).build()

            ProductType.JUICE_MARKED -> builder.toJuiceMarked(RawMark(item.optString("mark"))).build()

            ProductType.WHEELCHAIRS_MARKED -> builder.toWheelchairsMarked(RawMark(item.optString("mark"))).build()

            ProductType.MEDICAL_DEVICES_MARKED -> builder.toMedicalDevicesMarked(RawMark(item.optString("mark"))).build()

            ProductType.CAVIAR_MARKED -> builder.toCaviarMarked(RawMark(item.optString("mark"))).build()

            ProductType.VETERINARY_MARKED -> builder.toVeterinaryMarked(RawMark(item.optString("mark"))).build()

            // Non-alcoholic beer needs a mark and tare volume, but no strength or kind code.
            ProductType.NOT_ALCOHOL_BEER_MARKED -> builder.toNotAlcoholBeerMarked(
                RawMark(item.optString("mark")),
                BigDecimal(item.optString("tareVolume"))
            ).build()

            ProductType.PET_FOOD_MARKED -> builder.toPetFoodMarked(RawMark(item.optString("mark"))).build()

            ProductType.VEGETABLE_OIL_MARKED -> builder.toVegetableOilMarked(RawMark(item.optString("mark"))).build()

            else -> {
                // Any product type not listed above falls back to a plain position with no typed
                // attributes.
                @Suppress("UNREACHABLE_CODE")
                builder.build()
            }
        }
    }

    /**
     * Оплачен ли чек
     * @param receipt - полученный чек
     * @return true в случае если чек оплачен и false в противном случае
     */
    @JvmStatic
    @Deprecated("Использовать Receipt.isPaid")
    fun isPaid(receipt: Receipt?): Boolean {
        // True only for a non-null receipt with at least one payment. A null receipt gives false.
        // This differs from the Receipt.isPaid extension below, which also counts a receipt with
        // zero total as paid.
        return receipt?.payments?.isEmpty() == false
    }

    /**
     * Получение итоговой суммы чека
     * @param receipt - чек
     * @return - итоговая сумма чека
     */
    @JvmStatic
    @Deprecated("Использовать Receipt.getTotalWithoutDocumentDiscount")
    fun getTotalWithoutDocumentDiscount(receipt: Receipt): BigDecimal {
        // Delegates to the collection version over the receipt's top-level positions.
        return getTotalWithoutDocumentDiscount(receipt.positions)
    }

    /**
     * Sums each position's totalWithSubPositionsAndWithoutDocumentDiscount, so sub-positions are
     * included through the position and not by recursion here. An empty collection gives ZERO. The
     * result equals Collection<Position>.getTotal.
     */
    @JvmStatic
    @Deprecated("Использовать Collection<Position>.getTotalWithoutDocumentDiscount")
    fun getTotalWithoutDocumentDiscount(positions: Collection<Position>): BigDecimal {
        var total = BigDecimal.ZERO
        val positionsIterator: Iterator<Position> = positions.iterator()

        while (positionsIterator.hasNext()) {
            total = total + positionsIterator.next().totalWithSubPositionsAndWithoutDocumentDiscount
        }

        return total
    }

    /**
     * Получение итоговой суммы позиций чека со скидкой
     * @param receipt - чек
     * @return - итоговая сумма чека со скидкой
     */
    @JvmStatic
    fun getTotalWithDiscount(receipt: Receipt): BigDecimal {
        // в найденном чеке нет номера (он ещё не напечатан), поэтому считаем сумму по позициям
        if (receipt.header.number == null) {
            // An unprinted receipt has no payment data to trust, so the result is the positions
            // total minus the document discount. For example, positions of 1000 with a discount of
            // 100 give 900.
            return getTotalWithoutDocumentDiscount(receipt) - receipt.discount
        }

        // For a printed receipt the result is what was actually paid: every payment value in every
        // print document minus every change value. component3 is the payments map and component4
        // the change map, the same order getPaymentsTotal destructures. For example, 1000 paid in
        // cash with 150 change gives 850.
        var result = BigDecimal.ZERO
        // Counts individual payment entries across all print documents; zero entries triggers the
        // fallback below.
        var paymentsCount = 0
        receipt.printDocuments.forEach {

            for (paymentValue in it.component3().values) {
                result += paymentValue
                paymentsCount++
            }

            for (changeValue in it.component4().values) {
                result -= changeValue
            }
        }

        // чек распечатан, но в кассе ошибка и нет платежей в чеке (хотя он возможно и оплачен)

        if (receipt.header.number != null
            && (getTotalWithoutDocumentDiscount(receipt) - receipt.discount).compareTo(BigDecimal.ZERO) != 0 && paymentsCount == 0
        ) {
            // Used only when no print document holds a payment entry and the positions total less
            // the discount is non-zero. It replaces the payments-minus-change result with that
            // positions-based total.
            result = getTotalWithoutDocumentDiscount(receipt) - receipt.discount
        }

        return result
    }

    /**
     * Получение итоговой суммы позиций чета без учета скидок на позиции и на чек ([Position.getTotalWithoutDiscounts])
     */
    @JvmStatic
    @JvmName("getTotalWithoutDiscounts")
    fun getTotalWithoutDiscounts(receipt: Receipt): BigDecimal {
        // Delegates to the collection version, which also walks sub-positions at every depth.
        return getTotalWithoutDiscounts(receipt.positions)
    }

    /**
     * Получение итоговой суммы позиций чета без учета скидок на позиции и на чек ([Position.getTotalWithoutDiscounts])
     */
    @JvmStatic
    @JvmName("getTotalWithoutDiscounts")
    fun getTotalWithoutDiscounts(receiptPositions: Collection<Position>?): BigDecimal {
        // A null collection, which position.subPositions can be, counts as ZERO and ends the
        // recursion.
        var total = BigDecimal.ZERO
        if (receiptPositions == null) return total

        for (position in receiptPositions) {
            // Adds each position's totalWithoutDiscounts and then, by recursion, its
            // sub-positions. For example, a 500 set with two 100 sub-positions contributes 700.
            total += position.totalWithoutDiscounts + getTotalWithoutDiscounts(position.subPositions)
        }
        return total
    }

    /**
     * Получение сумму скидки чека
     * @param receipt - чек
     * @return - итоговая сумма скидки чека
     */
    @JvmStatic
    fun getReceiptDiscount(receipt: Receipt): BigDecimal {
        // A non-zero discount field on the receipt is returned as it is. Otherwise the discount is
        // derived as the positions total minus getTotalWithDiscount. For example, positions of
        // 1000 and 950 paid with no change give 50.
        return if (BigDecimal.ZERO.compareTo(receipt.discount) != 0) {
            receipt.discount
        } else {
            getTotalWithoutDocumentDiscount(receipt) - getTotalWithDiscount(receipt)
        }
    }

    /**
     * Получение сдачи чека
     * @param receipt - чек
     * @return - итоговая сумма сдачи чека
     */
    @JvmStatic
    fun getReceiptChanges(receipt: Receipt): BigDecimal {
        // Sums every change value across all print documents. A receipt with no print documents or
        // no change gives ZERO.
        var result = BigDecimal.ZERO
        receipt.printDocuments.forEach {
            for (changeValue in it.component4().values) {
                result += changeValue
            }
        }

        return result
    }

    /**
     * Получение количества позиций чека
     * @param context - контекст
     * @param uuid - UID чека
     * @return - количество позиций в чеке
     */
    @JvmStatic
    fun getPositionsCount(context: Context, uuid: String?): Int {
        // A null uuid short-circuits to 0 without querying the provider.
        if (uuid == null) {
            return 0
        }
        // The count is the number of rows the positions URI returns for this receipt. use closes
        // the cursor, and the !! turns a null cursor into a NullPointerException.
        context.contentResolver
            .query(
                Uri.parse("content://ru.evotor.evotorpos.v2.receipt/receipts/$uuid/positions"),
                null, null, null, null
            ).use { cursor ->
                return cursor!!.count
            }
    }

    /**
     * Генерация номера чека продажи. В итоге Эвотор проинкрементит данное число
     */
    @JvmStatic
    fun getSellReceiptNumber(context: Context, receipt: Receipt.Header?): String {
        // A header that already carries a non-empty number keeps it; a new number is only worked
        // out when there is none.
        if (receipt != null && !TextUtils.isEmpty(receipt.number)) {
            return receipt.number!!
        }

        // Takes the first row of SELL receipts sorted by NUMBER descending and adds one; for
        // example, "41" gives "42". A missing cursor or no rows gives "1". parseInt throws
        // NumberFormatException on a number that is not an integer.
        context.contentResolver
            .query(
                Uri.parse("content://ru.evotor.evotorpos.v2.receipt/receipts"),
                arrayOf("NUMBER"),
                "TYPE = ?", arrayOf(Receipt.Type.SELL.name), "NUMBER DESC"
            ).use { cursor ->
                if (cursor == null || !cursor.moveToNext()) {
                    return "1"
                }
                return (Integer.parseInt(cursor.getString(0)) + 1).toString()
            }
    }

    /**
     * Same rule as getSellReceiptNumber but without the TYPE filter, so the highest number over
     * every receipt type is the base.
     */
    fun getNextReceiptNumber(context: Context, receipt: Receipt.Header?): String {
        if (!receipt?.number.isNullOrEmpty()) {
            return receipt!!.number!!
        }
        context.contentResolver
            .query(
                Uri.parse("content://ru.evotor.evotorpos.v2.receipt/receipts"),
                arrayOf("NUMBER"),
                null, null, "NUMBER DESC"
            ).use { cursor ->
                if (cursor == null || !cursor.moveToNext()) {
                    return "1"
                }
                return (Integer.parseInt(cursor.getString(0)) + 1).toString()
            }
    }

    /**
     * The document discount comes from the caller, not from receipt.discount, so the JSON holds
     * whatever value was passed.
     */
    @JvmStatic
    fun serializeReceipt(receipt: Receipt, discount: BigDecimal): JSONObject {
        return serializeReceipt(
            receipt.header,
            discount,
            receipt.positions
        )
    }

    /**
     * Writes uuid, number, period, discount and positions, with uuids kept. JSONObject.put with a
     * null value removes the key, so a receipt with no number or date has no number or period
     * field. The period is whole seconds: a 5500 ms time gives 5.
     */
    fun serializeReceipt(
        header: Receipt.Header, documentDiscount: BigDecimal,
        positions: Collection<Position>
    ): JSONObject {
        val receiptJSON = JSONObject()
        receiptJSON.put("uuid", header.uuid)
        receiptJSON.put("number", header.number)
        receiptJSON.put("period", header.date?.time?.div(1000))
        receiptJSON.put("discount", documentDiscount.toPlainString())
        receiptJSON.putOpt(
            "positions", serializePositions(
                positions,
                true
            )
        )

        return receiptJSON
    }

    /**
     * Получение части скидки чека, которая относится к данной позиции.
     *
     * @param receiptTotal                         Сумма всех позиций чека
     * @param positionTotalWithoutDocumentDiscount Сумма позиции без скидки на чек
     * @param receiptDocumentDiscount              Скидка на чек
     * @return часть скидки на чек, которая относится к данной позиции
     */
    @JvmStatic
    fun getDiscountDocumentPositionSum(
        receiptTotal: BigDecimal,
        positionTotalWithoutDocumentDiscount: BigDecimal,
        receiptDocumentDiscount: BigDecimal
    ): BigDecimal {
        // Gives the position a share of the document discount proportional to its total: discount
        // × position total / receipt total, at 2 decimals HALF_UP. For example, 100 × 300 / 1000 =
        // 30.00. A zero receipt total gives ZERO instead of dividing by zero. Each share is
        // rounded on its own, so three equal positions sharing 100 get 33.33 each, which sums to
        // 99.99.
        return if (BigDecimal.ZERO.compareTo(receiptTotal) == 0) {
            BigDecimal.ZERO
        } else {
            receiptDocumentDiscount.multiply(positionTotalWithoutDocumentDiscount)
                .divide(receiptTotal, 2, BigDecimal.ROUND_HALF_UP)
        }
    }

    /**
     * Составление позиции со скидкой на весь документ
     *
     * @param position           сама позиция
     * @param receiptTotal       сумма всех позиций
     * @param documentDiscount   ссумма скидки на документ
     * @param roundingMode       тип округления
     * @return копию данной позиции со скидкой на документ
     */
    @JvmStatic
    @JvmOverloads
    fun positionWithDocumentDiscount(
        position: Position,
        receiptTotal: BigDecimal,
        documentDiscount: BigDecimal,
        roundingMode: RoundingMode? = RoundingMode.HALF_UP
    ): Position {
        // A zero receipt total leaves the discount price unchanged and only copies the position.
        // Sub-positions keep their old prices too.
        if (BigDecimal.ZERO.compareTo(receiptTotal) == 0) {
            return Position.Builder.copyFrom(position).build()
        }

        // Sub-positions are processed first, each with the same receipt total and discount. So
        // each gets a share of the whole receipt discount by its own total, not a share of its
        // parent's share.
        val subPositions: MutableList<Position> = ArrayList()
        if (position.subPositions != null) {
            for (subPosition in position.subPositions) {
                subPositions.add(
                    positionWithDocumentDiscount(
                        subPosition, receiptTotal,
                        documentDiscount, roundingMode
                    )
                )
            }
        }

        val positionTotalWithoutDocumentDiscount = position.totalWithoutDocumentDiscount
        // For example, discount 100, receipt total 1000 and a position total of 300 give a discSum
        // of 30.00. A null roundingMode falls back to HALF_UP.
        val discSum =
            (documentDiscount * positionTotalWithoutDocumentDiscount).divide(
                receiptTotal,
                2,
                roundingMode ?: RoundingMode.HALF_UP
            )

        val positionTotal =
            position.totalWithoutDocumentDiscount - discSum
        // Continuing the example with quantity 3: (300 − 30) / 3 = 90.00. Because the price is
        // rounded to 2 decimals, price × quantity can miss the position total; a total of 100 at
        // quantity 3 gives 33.33, or 99.99 in all. A zero quantity makes divide throw
        // ArithmeticException.
        val priceWithDiscountPosition =
            positionTotal.divide(position.quantity, 2, roundingMode ?: RoundingMode.HALF_UP)

        return Position.Builder.copyFrom(position)
            .setPriceWithDiscountPosition(priceWithDiscountPosition)
            .setSubPositions(subPositions)
            .build()
    }

    /**
     * Получение массива позиций, уже с учетом скидки док-та.
     *
     * @param positionsList    позиции
     * @param documentDiscount ссумма скидки на документ
     * @param roundingMode     Тип округления
     * @return позиции со скидкой на документ
     */
    @JvmStatic
    @JvmOverloads
    fun positionsWithDocumentDiscount(
        positionsList: Collection<Position>,
        documentDiscount: BigDecimal,
        roundingMode: RoundingMode = RoundingMode.HALF_UP
    ): List<Position> {
        // A zero discount returns the positions unchanged, only copied into a new list.
        if (documentDiscount.isZero) {
            return positionsList.toList()
        }

        // The total is taken once over all positions, with sub-positions included, and every
        // position and sub-position gets its share against that same figure.
        val documentTotal = getTotalWithoutDocumentDiscount(positionsList)
        val result: MutableList<Position> = ArrayList()
        for (position in positionsList) {
            result.add(
                positionWithDocumentDiscount(
                    position,
                    documentTotal,
                    documentDiscount,
                    roundingMode
                )
            )
        }
        return result
    }

    /**
     * Replays changes over positions held under their uuid. A later position with a duplicate uuid
     * overwrites an earlier one. The result is the values of a HashMap, so the input order is not
     * kept.
     */
    @JvmStatic
    fun applyChanges(positions: List<Position>, changes: List<IPositionChange>): Collection<Position> {
        val result: MutableMap<String, Position> = HashMap()

        for (position in positions) {
            result[position.uuid] = position
        }

        // Changes apply in list order, so a remove followed by an add for the same uuid leaves the
        // added position. A remove for an unknown uuid changes nothing.
        for (change in changes) {

            if (change is PositionRemove) {
                result.remove(change.positionUuid)
            } else if (change is PositionAdd) {
                val positionAdd = change
                // A mergeable add can join an existing position. The merged result keeps the
                // existing position's uuid, price and other fields and only sums quantities; for
                // example, existing 2 plus added 3 gives 5.
                if (isMergeable(positionAdd)) {
                    var merged = false
                    for (pos in result.values) {
                        // Merges into the first position with the same product (case-insensitive
                        // uuid) and stops; if none matches, the added position is inserted as
                        // it is. The !! is safe because isMergeable requires a non-null
                        // productUuid.
                        if (!change.position.productUuid!!.equals(pos.productUuid, ignoreCase = true)) {
                            continue
                        }

                        val mergedPosition = Position.Builder.copyFrom(pos)
                            .setQuantity(pos.quantity + positionAdd.position.quantity)
                            .build()

                        result[pos.uuid] = mergedPosition
                        merged = true
                        break
                    }
                    if (!merged) {
                        result[positionAdd.position.uuid] = positionAdd.position
                    }
                } else if (change.positionUuid != null) {
                    result[change.positionUuid!!] = positionAdd.position
                }
            } else if (change is PositionEdit) {
                // An edit replaces the whole position under its uuid. If that uuid is not present
                // yet, the edit inserts it.
                if (change.positionUuid != null) {
                    result[change.positionUuid!!] = change.position
                }
            }
        }

        return result.values
    }

    /**
     * Last position wins for a duplicate uuid, the same rule applyChanges uses when it seeds its
     * map.
     */
    @JvmStatic
    fun toHashMap(positions: Collection<Position>): HashMap<String, Position> {
        val result: HashMap<String, Position> = HashMap()

        for (position in positions) {
            result[position.uuid] = position
        }

        return result
    }

    /**
     * Проверка изменения на возможность обьединения с другими позициями
     *
     * @param change изменение
     * @return true если позицию можно соединить, false если нет
     */
    @JvmStatic
    fun isMergeable(change: PositionAdd): Boolean {
        // All four conditions must hold. Merging copies only the existing position and adds
        // quantity, so an added position's sub-positions or extra keys would otherwise be lost. A
        // weighed item with measurePrecision 3, for example, is never merged.
        return change.position.measurePrecision == 0 // товары, продаваемые поштучно
                && change.position.productUuid != null // позиция привязана к товару
                && (change.position.subPositions == null || change.position.subPositions.isEmpty()) // комплекты не добавляем в мердж
                && (change.position.extraKeys == null || change.position.extraKeys.isEmpty())
    }

    /**
     * Predicts the position that a single change leads to against the given positions, without
     * changing them. A remove gives null.
     */
    @JvmStatic
    fun getChangedPosition(change: IPositionChange, positions: Collection<Position>): Position? {
        if (change is PositionRemove) {
            return null
        }

        if (change is PositionEdit) {
            return change.position
        }

        // Any other IPositionChange implementation makes this cast throw ClassCastException.
        val positionAdd = change as PositionAdd
        val position = positionAdd.position

        if (!isMergeable(positionAdd)) {
            return position
        }

        // Matches productUuid case-sensitively and takes the first match, while applyChanges
        // compares case-insensitively, so differently cased uuids can give different results in
        // the two methods.
        for (pos in positions) {
            if (position.productUuid != null && position.productUuid == pos.productUuid) {
                return Position.Builder.copyFrom(pos)
                    .setQuantity(pos.quantity + position.quantity)
                    .build()
            }
        }

        return position
    }

    /**
     * Обьединение позиций списка изменений.
     * Позиции которые можно обьединить - обьединяются.
     * Если не требуется обьединять то присваиваются последние по списку данные.
     *
     * @param changes лист изменений
     * @return обьединенные позиции
     */
    @JvmStatic
    fun mergeChanges(changes: List<IPositionChange>): Collection<IPositionChange> {
        // Squeezes a list of changes into at most one change per positionUuid. Changes with a null
        // positionUuid are dropped. The values come from a HashMap, so the input order is lost.
        val result: MutableMap<String, IPositionChange> = HashMap()

        for (change in changes) {
            if (change is PositionAdd) {
                if (!isMergeable(change)) {
                    if (change.positionUuid != null) {
                        result[change.positionUuid!!] = change
                    }
                    continue
                }

                // если такая позиция уже содержится, то обьединяем добавленное количество
                if (result.containsKey(change.positionUuid)) {
                    val existPositionAdd = result[change.positionUuid!!] as PositionAdd?
                    val existPosition: Position = existPositionAdd!!.position
                    val addQuantity: BigDecimal = change.position.quantity
                    val positionBuilder = Position.Builder.copyFrom(existPosition)
                        .setQuantity(existPosition.quantity + addQuantity)
                    // A new PositionAdd is built from the earlier add's position, so fields other
                    // than quantity come from the first add.
                    result[change.positionUuid!!] = PositionAdd(positionBuilder.build())
                } else if (change.positionUuid != null) {
                    result[change.positionUuid!!] = change
                }
            } else if (change is PositionEdit) {

                // простая перезапись нового значения позиции
                if (change.positionUuid != null) {
                    // An edit replaces any earlier entry for the uuid, an add included, so only
                    // the last full position survives.
                    result[change.positionUuid!!] = change
                }

            } else if (change is PositionRemove) {

                // простая перезапись нового значения позиции
                if (change.positionUuid != null) {
                    // A remove also replaces any earlier add or edit for the uuid, so
                    // add-then-remove leaves only the remove.
                    result[change.positionUuid!!] = change
                }

            }
        }

        return result.values
    }

    @Deprecated(
        "Использовать getHeaders. Убрать после 21.01.2021.",
        ReplaceWith("getHeaders(context, Date(orderDate), null, type)", "java.util.Date")
    )
    /**
     * Delegates with no upper date bound; orderDate is in milliseconds, since it is passed
     * straight to Date.
     */
    @JvmStatic
    fun getHeadersAfter(context: Context, orderDate: Long, type: Receipt.Type?): List<Receipt.Header> {
        return getHeaders(context, Date(orderDate), null, type)
    }


    /**
     * Get headers of receipts from Evotor Storage.
     *
     * [DATE] >= from - if from != null
     * [DATE] <= to - if to != null
     * [TYPE] = type.getName() - if type != null
     */
    fun getHeaders(
        context: Context,
        from: Date? = null,
        to: Date? = null,
        type: Receipt.Type? = null
    ): List<Receipt.Header> {
        // Builds an AND-joined selection from the filters that are present. Dates go in as
        // millisecond literals and only the type is a bound argument. With from and type set, for
        // example, the selection is "DATE >= <millis> AND TYPE = ?" with the type name as its
        // argument. With no filters, the selection is an empty string.
        val selections = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()
        if (from != null) {
            selections.add("DATE >= ${from.time}")
        }
        if (to != null) {
            selections.add("DATE <= ${to.time}")
        }
        if (type != null) {
            selections.add("TYPE = ?")
            selectionArgs.add(type.name)
        }

        val headers = mutableListOf<Receipt.Header>()
        val uri = Uri.parse("content://ru.evotor.evotorpos.v2.receipt/receipts/")

        // Rows come back sorted by DATE ascending. A null cursor is skipped, giving an empty list.
        context.contentResolver.query(
            uri,
            null,
            selections.joinToString(" AND "),
            selectionArgs.toTypedArray(),
            "DATE"
        )?.use { cursor ->
            headers.addAll(createReceiptHeader(cursor))
        }

        return headers
    }

    /**
     * Number and optional type are bound arguments. Rows are sorted by DATE ascending, so the
     * earliest matching header is returned. No match gives null, and the !! turns a null cursor
     * into a NullPointerException.
     */
    @JvmStatic
    fun getByNumber(
        context: Context,
        number: String,
        type: Receipt.Type? = null,
    ): Receipt.Header? {
        val headers = mutableListOf<Receipt.Header>()
        val uri = Uri.parse("content://ru.evotor.evotorpos.v2.receipt/receipts/")

        context.contentResolver.query(
            uri,
            null,
            StringBuilder().apply {
                append("NUMBER = ?")
                if (type != null) {
                    append(" AND TYPE = ?")
                }
            }.toString(),
            if (type != null) arrayOf(number, type.name) else arrayOf(number),
            "DATE"
        )!!.use { cursor ->
            headers.addAll(createReceiptHeader(cursor))
        }

        return headers.getOrNull(0)
    }

    /**
     * Turns every remaining cursor row into a Receipt.Header. It reads from the cursor's current
     * position onward and leaves the cursor at the end, so a second call on the same cursor
     * returns an empty list.
     */
    @JvmStatic
    fun createReceiptHeader(cursor: Cursor): List<Receipt.Header> {
        val columnsCount: Int
        val columns = arrayOf(
                "UUID", "NUMBER", "TYPE", "DATE", "CLIENT_EMAIL", "CLIENT_PHONE", "EXTRA",
                "SESSION_NUMBER", "RECEIPT_FROM_INTERNET", "PAYMENT_ADDRESS", "PAYMENT_PLACE",
                "BASE_RECEIPT_UUID"
        )
        columnsCount = columns.size

        val columnIndexes = HashMap<String, Int>()
        val headers = mutableListOf<Receipt.Header>()

        while (cursor.moveToNext()) {
            // Column indexes are looked up once, on the first row, and reused. getColumnIndex
            // gives -1 for a column the cursor lacks.
            if (columnIndexes.isEmpty()) {
                for (i in 0 until columnsCount) {
                    columnIndexes[columns[i]] = cursor.getColumnIndex(columns[i])
                }
            }

            // EXTRA is optional: a missing column yields a null extra instead of reading index -1.
            val extraIndex = if (columnIndexes["EXTRA"]!! == -1) null else columnIndexes["EXTRA"]!!

            // TYPE must hold an exact Receipt.Type name, or valueOf throws
            // IllegalArgumentException. DATE is read as epoch milliseconds.
            val header = Receipt.Header(
                    uuid = cursor.getString(columnIndexes["UUID"]!!),
                    number = cursor.getString(columnIndexes["NUMBER"]!!),
                    type = Receipt.Type.valueOf(cursor.getString(columnIndexes["TYPE"]!!)),
                    date = Date(cursor.getLong(columnIndexes["DATE"]!!)),
                    clientEmail = cursor.getString(columnIndexes["CLIENT_EMAIL"]!!),
                    clientPhone = cursor.getString(columnIndexes["CLIENT_PHONE"]!!),
                    extra = extraIndex?.let { cursor.getString(it) },
                    baseReceiptUuid = columnIndexes["BASE_RECEIPT_UUID"]?.takeIf { it != -1 }?.let { cursor.getString(it) },
                    sessionNumber = columnIndexes["SESSION_NUMBER"]?.let {
                        // SQL NULL in SESSION_NUMBER becomes a null session number rather than 0.
                        if (cursor.isNull(it)) {
                            null
                        } else {
                            cursor.getLong(it)
                        }
                    },
                    isReceiptFromInternet = columnIndexes["RECEIPT_FROM_INTERNET"]?.let { cursor.getBooleanOrNull(it) } == true,
                    paymentAddress = columnIndexes["PAYMENT_ADDRESS"]?.let { index ->
                        if (cursor.isNull(index)) {
                            null
                        } else {
                            cursor.getString(index)
                        }
                    },
                    paymentPlace = columnIndexes["PAYMENT_PLACE"]?.let { index ->
                        if (cursor.isNull(index)) {
                            null
                        } else {
                            cursor.getString(index)
                        }
                    },
            )

            headers.add(header)
        }

        return headers
    }

    /**
     * Конвертация наименования единицы измерения в её код
     * @param name - наименование единицы измерения
     *
     * @return - код единицы измерения
     */
    fun measureNameToCode(name: String): Int {
        // Matches the lowercased name against a fixed table and returns its code; any name not in
        // the table gives 255. For example, "КГ" lowercases to "кг" and gives 11.
        return when (name.lowercase()) {
            "шт" -> 0
            "сутки" -> 70
            "мин" -> 72
            "час" -> 71
            "см" -> 20
            "дм" -> 21
            "м" -> 22
            "кв. см" -> 30
            "кв. дм" -> 31
            "кв. м" -> 32
            "куб. м" -> 42
            "мл" -> 40
            "л" -> 41
            "г" -> 10
            "кг" -> 11
            "т" -> 12
            "кбайт" -> 80
            "мбайт" -> 81
            "гбайт" -> 82
            "тбайт" -> 83
            "кВт · ч", "квт * ч" -> 50
            "гкал" -> 51
            "с" -> 73
            else -> 255
        }
    }

    /**
     * Разделение позиций по СНО и распределение на них платежей и скидки на чек для каждого печатного чека
     * @param positions позиции
     * @param payments платежи
     * @param inReceiptDiscount скидка на чек
     * @param shouldPrintReceipt печатать ли чек
     * @param purchaser покупатель
     *
     * @return печатные чеки, сгруппированные по СНО
     */
    fun generatePrintReceiptsGroupedByTaxationSystem(
        positions: List<Position>,
        payments: List<Payment>,
        inReceiptDiscount: BigDecimal,
        shouldPrintReceipt: Boolean,
        purchaser: Purchaser?,
    ): List<Receipt.PrintReceipt> {

        // Both values shrink as each taxation group takes its share. The last group is then
        // divided against exactly what remains, so it absorbs the rounding leftovers and the
        // shares add up to the inputs. The positions total must be non-zero here, since every
        // share divides by the remaining sum.
        var receiptDiscount = inReceiptDiscount
        var totalPositionsSum = positions.getTotal()

        // в зависимости от СНО группируем товары и распределяем платежи и скидку
        val receiptsGroupedWithProductsByTaxationSystem =
            mutableMapOf<TaxationSystem?, MutableList<Position>>()

        // Positions without a section extra key, or whose section has no taxation system, go into
        // the group under the null key. mutableMapOf keeps insertion order, so groups follow the
        // first appearance of each system, and both loops below walk them in that same order.
        for (position in positions) {
            // разделяем позиции по СНО
            val extraKey = SectionExtraKey.fromPosition(position)
            val taxationSystem = extraKey?.section?.taxationSystem

            var positionsWithSameTS = receiptsGroupedWithProductsByTaxationSystem[taxationSystem]
            if (positionsWithSameTS == null) {
                positionsWithSameTS = mutableListOf()
                receiptsGroupedWithProductsByTaxationSystem[taxationSystem] = positionsWithSameTS
            }

            positionsWithSameTS.add(position)
        }

        // здесь мы будем хранить платеж -> сумма на сумму, раздеяем платежи за счет изменения оставшейся
        // суммы на оплату на данный платеж
        val paymentsValues = payments.associate {
            // Each payment keeps its own remaining sum, so payments of the same type are not merged.
            it to it.value
        }.toMutableMap()

        // скидка на чек на каждый печатный документ
        val discountsToPrintReceipts =
            mutableMapOf<TaxationSystem?, BigDecimal>()

        // платежи на каждый печатный документ
        val paymentsToPrintReceipts = mutableMapOf<TaxationSystem?, Map<Payment, BigDecimal>>()

        // распределение платежей и скидки по чекам
        for (positionsWithSameTSEntry in receiptsGroupedWithProductsByTaxationSystem) {
            // Discount shares round UP. For example, a discount of 10 over a total of 300 split
            // into groups of 100 and 200: the first gets 10 × 100 / 300 = 3.34, leaving 6.66, and
            // the second gets 6.66 × 200 / 200 = 6.66, so the shares sum to 10.
            val receiptTotalPositionsSum = positionsWithSameTSEntry.value.getTotal()
            // скидка

            discountsToPrintReceipts[positionsWithSameTSEntry.key] =
                (receiptDiscount * receiptTotalPositionsSum).divide(
                    totalPositionsSum,
                    2,
                    RoundingMode.UP
                ).also {
                    receiptDiscount -= it
                }

            // платежи
            val printReceiptPayments = mutableMapOf<Payment, BigDecimal>()
            // Each payment is split the same way at HALF_UP with its own remaining value. For
            // example, a 300 payment over groups of 100 and 200 gives 100.00, and then the full
            // remaining 200.00 to the last group.
            for (payment in payments) {
                // Each payment has its own remaining sum, even when it shares a payment type with
                // another payment.
                val paymentSum = paymentsValues.getValue(payment)
                    .multiply(
                        receiptTotalPositionsSum
                    ).divide(totalPositionsSum, 2, RoundingMode.HALF_UP)

                // уменьшаем сумму к оплате на данный платеж, так как на него уже разделили
                paymentsValues[payment] =
                    paymentsValues.getValue(payment).subtract(
                        paymentSum
                    )

                printReceiptPayments[payment] = paymentSum
            }

            paymentsToPrintReceipts[positionsWithSameTSEntry.key] = printReceiptPayments

            // Taking the group's sum off the total is what makes the next group's ratios use only
            // what has not been given out yet.
            totalPositionsSum = totalPositionsSum.subtract(receiptTotalPositionsSum)
        }

        val printReceipts = mutableListOf<Receipt.PrintReceipt>()

        for (positionsWithSameTSEntry in receiptsGroupedWithProductsByTaxationSystem) {

            // Each print receipt gets a fresh random group uuid, the cash receipt type, the
            // group's taxation system (null for unsectioned positions), and the same print flag
            // and purchaser as the others.
            val printGroup = PrintGroup(
                UUID.randomUUID().toString(),
                PrintGroup.Type.CASH_RECEIPT,
                null,
                null,
                null,
                positionsWithSameTSEntry.key,
                shouldPrintReceipt,
                purchaser,
                null
            )
            val positionsWithSameTS = positionsWithSameTSEntry.value

            // Payment keys are replaced with copies that have new uuids and a paymentSystem taken
            // from their paymentPerformer. The print receipts therefore never share Payment
            // objects with the input list.
            val printReceiptPayments = paymentsToPrintReceipts.getValue(positionsWithSameTSEntry.key)
                .mapKeys {
                    val payment = it.key
                    payment.copy(
                        uuid = UUID.randomUUID().toString(),
                        paymentSystem = payment.paymentPerformer.paymentSystem
                    )
                }

            // сдача на печатные чеки не распределяется
            val changes = emptyMap<Payment, BigDecimal>()

            // скидка на чек в разрезе позиций данного чека
            val positionsDiscounts = discountsToPrintReceipts.getValue(positionsWithSameTSEntry.key)
                .divideProportionally(
                    positionsWithSameTS,
                    { it.uuid },
                    { it.totalWithoutDocumentDiscount }
                )

            val printDocument = Receipt.PrintReceipt(
                printGroup,
                positionsWithSameTS,
                printReceiptPayments,
                changes,
                positionsDiscounts
            )
            printReceipts.add(printDocument)
        }

        return printReceipts
    }

    /**
     * Gson adapter for Position that can read both the legacy format written by serializePosition
     * and the default Gson shape, but always writes the default shape.
     */
    @Deprecated("Использовать стандартную сериализацию")
    class PositionConverter : JsonSerializer<Position?>, JsonDeserializer<Position?> {

        override fun serialize(
            src: Position?, typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement {
            // A null position becomes JsonNull; any other position is written by the shared Gson
            // instance, not in the legacy format.
            return src?.let { DEFAULT.toJsonTree(src) }
                ?: JsonNull.INSTANCE
        }

        override fun deserialize(
            json: JsonElement?, typeOfT: Type?,
            context: JsonDeserializationContext?
        ): Position? {
            if (json == null) return null
            // Only JSON objects are accepted; arrays and primitives throw JsonParseException with
            // the received value in the message.
            if (json !is JsonObject) throw JsonParseException("Не удалось десериализовать позицию. Требуется объект, получено: $json")

            // Either key marks the legacy format, which serializePosition writes and the default
            // Gson shape here is not expected to contain. Such JSON is converted to an org.json
            // object and read by deserializePosition.
            if (json.has("priceWithDiscount") || json.has("alcoholProductKind"))
                return deserializePosition(JSONObject(json.toString()))

            return DEFAULT.fromJson(json.toString(), object : TypeToken<Position>() {}.type)
        }

        companion object {
            val DEFAULT: Gson = Serializer.GSON
        }
    }

}

/**
 * Unit price after an absolute discount: (total − discount) / quantity at 2 decimals HALF_UP,
 * never below zero. The flag picks totalWithoutDocumentDiscount (after position discounts) or
 * totalWithoutDiscounts. For example, a total of 300 at quantity 3 with a discount of 400 gives
 * −33.33, clamped to 0.
 */
fun Position.priceWithAbsoluteDiscount(discountSum: BigDecimal, useDiscountedPrice: Boolean = false): BigDecimal {
    val pricePosition = (if (useDiscountedPrice) totalWithoutDocumentDiscount else totalWithoutDiscounts) - discountSum
    return pricePosition.divide(quantity, 2, BigDecimal.ROUND_HALF_UP)
        .let { if (it.compareTo(BigDecimal.ZERO) < 0) BigDecimal.ZERO else it }
}

/**
 * Rounds the position total to whole units, then looks for a unit price that reproduces it
 * exactly. For example, 99.60 at quantity 2 rounds to 100 and gives a price of 50. When price ×
 * quantity does not equal the rounded total, the current discounted price is returned unchanged.
 */
fun Position.priceWithRounding(): BigDecimal {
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
 * The position's own tax number wins. Otherwise the product is looked up in inventory by
 * productUuid, but only a ProductItem.Product counts. If neither gives a value, NO_VAT is used.
 */
fun Position.getTaxNumber(context: Context, receiptDate: Date = Date()): TaxNumber =
    taxNumber ?: productUuid?.let { InventoryService.getProductByUuid(context, it) as? ProductItem.Product }?.taxNumber ?: TaxNumber.NO_VAT

/**
 * Налог по позиции
 */
fun Position.getTaxValue(context: Context, receiptDate: Date = Date()): BigDecimal {
    val taxNumber = getTaxNumber(context, receiptDate)
    return if (taxNumber == TaxNumber.NO_VAT) {
        totalWithoutDocumentDiscount
    } else {
        // For a taxed position the tax is taken out of a price that already includes it: total ×
        // rate / (Constants.HUNDRED + rate), at 2 decimals HALF_UP. The rate comes from
        // TaxNumber.getValue for the receipt date.
        taxNumber.getValue(context, receiptDate)
            .let { totalWithoutDocumentDiscount.multiply(it).divide(Constants.HUNDRED + it, 2, BigDecimal.ROUND_HALF_UP) }
    }
}

fun Position.getFormattedQuantity(): String =
    quantity.formatDecimal(measurePrecision)

/**
 * Always derived from the measure name, so a name measureNameToCode does not know yields 255
 * regardless of the position's Measure.
 */
val Position.measureCode: Int
    get() = ReceiptsHelper.measureNameToCode(measureName)

/**
 * Rebuilds the position for the app appUuid. Extra keys owned by another app are wrapped as
 * ProxyExtra under appUuid, and keys already owned by it are kept. productUuid always comes from
 * the argument, even null, while name and settlementMethod override only when non-null.
 * setProductType checks that the type's required attributes are present.
 */
fun Position.toBuilder(appUuid: String, productUuid: String?, name: String? = null, settlementMethod: SettlementMethod? = null): Position.Builder {
    val keys = (extraKeys ?: emptyList()).map {
        if (it.appId != appUuid) ProxyExtra(appUuid, it).toExtraKey() else it
    }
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
 * Switches the builder to the given product type after checking its required attributes. A missing
 * attribute throws IllegalArgumentException from requireNotNull. Marked alcohol and both beer
 * types need mark, strength, kind code and tare volume; most other marked types need only the
 * mark.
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
    // These requireNotNull calls have no custom message, so a missing mark gives the default
    // "Required value was null." text.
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
 * Prefers the inventory product when productUuid resolves to a ProductItem.Product. Otherwise it
 * builds a Product from the position's own data, with a random uuid when productUuid is null and
 * NO_VAT when the position has no tax number. A non-null partialRealization maps to ON_DEMAND, and
 * a null one to NEVER.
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
 * Keeps the keys owned by appUuid. Foreign keys are wrapped as ProxyExtra when proxy is true and
 * dropped otherwise. extraKey is then added, so the result always contains it, and equal keys
 * collapse because the result is a set.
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

/**
 * Array form of Collection.getTotal. Sub-positions count through
 * totalWithSubPositionsAndWithoutDocumentDiscount, and an empty array gives ZERO.
 */
fun Array<Position>.getTotal(): BigDecimal = fold(BigDecimal.ZERO) { total, p ->
    total.add(p.totalWithSubPositionsAndWithoutDocumentDiscount)
}

fun Collection<Position>.getTotal(): BigDecimal = fold(BigDecimal.ZERO) { total, p ->
    total.add(p.totalWithSubPositionsAndWithoutDocumentDiscount)
}

/**
 * Recurses into sub-positions at every depth, matching the static getTotalWithoutDiscounts on
 * ReceiptsHelper.
 */
fun Collection<Position>.getTotalWithoutDiscounts(): BigDecimal = fold(BigDecimal.ZERO) { total, p ->
    total.add(p.totalWithoutDiscounts).add(p.subPositions.getTotalWithoutDiscounts())
}

/**
 * Identity for grouping that ignores uuid and quantity. It is built from productUuid, the
 * discounted price, the taxation system name from the section key, and the name, joined by '|' and
 * then hashed with md5. stripTrailingZeros makes 100.00 and 100 hash alike, and a null productUuid
 * is written as the text "null".
 */
fun Position.hash(): String =
    (productUuid + '|' +
            priceWithDiscountPosition.stripTrailingZeros().toPlainString() + '|' +
            (SectionExtraKey.fromPosition(this)?.section?.taxationSystem?.name ?: "") + '|' +
            name)
        .let { it.md5() }

/**
 * Both lists are grouped by hash with quantities summed, each group represented by a copy of its
 * first position. The result is the receiver's groups minus the matching collection quantities,
 * keeping only positive remainders. For example, 5 of an item minus 2 leaves 3, and minus 5 or
 * more drops it. Groups found only in the collection are ignored.
 */
fun List<Position>.minusQuantity(collection: List<Position>): List<Position> {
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

/**
 * Adds and edits give their new position; removes and any other change type give null.
 */
fun IPositionChange.getPosition(): Position? {
    return when (this) {
        is PositionAdd -> position
        is PositionEdit -> position
        is PositionRemove -> null
        else -> null
    }
}

/**
 * Adds and removes always count. An edit counts only when quantity, price or discounted price
 * differ by compareTo, so 10.0 and 10.00 are equal. An edit whose uuid is not among the receipt's
 * positions gives false, and one with no position gives true.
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
 * Paid means at least one payment or a total of zero after the document discount, so a fully
 * discounted receipt counts as paid with no payments.
 */
fun Receipt.isPaid(): Boolean =
    !payments.isEmpty() || getTotal().isZero

fun Receipt.getTotalWithoutDocumentDiscount(): BigDecimal =
    positions.getTotal()

/**
 * Positions total, sub-positions included, minus the document discount field.
 */
fun Receipt.getTotal(): BigDecimal =
    positions.getTotal() - discount

/**
 * Document discount as a percentage of the positions total, at 2 decimals HALF_UP. For example, 50
 * off 1000 gives 5.00. A zero positions total makes divide throw ArithmeticException.
 */
fun Receipt.getReceiptDiscountPercents(): BigDecimal =
    discount.multiply(Constants.HUNDRED).divide(getTotalWithoutDocumentDiscount(), 2, RoundingMode.HALF_UP)

/**
 * Covers both position and document discounts: the total before any discount minus the final
 * total.
 */
fun Receipt.getDiscountTotalSum(): BigDecimal =
    positions.getTotalWithoutDiscounts() - getTotal()

/**
 * Same difference as getDiscountTotalSum, as a percentage of the undiscounted total. For example,
 * 1000 reduced to 850 gives 15.00. A zero undiscounted total makes divide throw.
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
 * For every print document it adds the payments whose payment type is in types, then subtracts the
 * change of those types. For example, 1000 cash with 150 change gives 850. With types null every
 * entry counts and paymentSystem is never read. With a filter, a payment without a payment system
 * throws NullPointerException.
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

/**
 * Built from receipt.payments grouped by payment type and summed, minus the change of the same
 * type across all print documents. A payment without a payment system throws RuntimeException.
 * Change of a type that has no payment is left out, because only the payment types are mapped.
 */
fun Receipt.getPaymentsWithChanges(): Map<PaymentType, BigDecimal> {
    val paymentsMap: Map<PaymentType, BigDecimal> = payments.groupBy { p -> p.paymentPerformer.paymentSystem.run { this?.paymentType } ?: throw RuntimeException("Отсутствует вид оплаты в $p") }
        .mapValues { it.value.map { p -> p.value } }
        .mapValues { (_, values) -> sum(values) }
    val changesMap: Map<PaymentType?, BigDecimal> = printDocuments.map { it.changes }
        .flatMap { it.entries.map { e -> e.key.paymentPerformer.paymentSystem?.paymentType to e.value } }
        .groupBy { it.first }
        .mapValues { it.value.map { v -> v.second } }
        .mapValues { (_, v) -> sum(v) }
    return paymentsMap.mapValues { (type, totalPayment) -> totalPayment - (changesMap[type] ?: BigDecimal.ZERO) }
}

/**
 * Merges the per-position discount maps of all print documents; a uuid that appears in more than
 * one document keeps the value from the later document.
 */
fun Receipt.getDocumentDiscounts(): Map<String, BigDecimal> =
    printDocuments
        .mapNotNull {
            it.discounts?.entries
        }
        .flatten()
        .map { it.key to it.value }
        .toMap()

/**
 * Walks print documents in order and adds each one's positions. A position with a discount entry
 * gets a unit price of Position.getTotal with that discount, divided by quantity at 2 decimals
 * HALF_UP. A position without an entry is kept as it is.
 */
fun Receipt.getPositionsWithDocumentDiscount(): List<Position> {
    return printDocuments.fold(emptyList<Position>()) { acc, print ->
        acc + (print.positions
            .mapNotNull {
                val positionDiscount = print.discounts?.get(it.uuid)
                if (positionDiscount == null) it
                else {
                    val price = it
                        .getTotal(positionDiscount)
                        .divide(it.quantity, 2, BigDecimal.ROUND_HALF_UP)
                    Position.Builder.copyFrom(it).setPriceWithDiscountPosition(price).build()
                }
            })
    }
}

/**
 * Discount is given out in position order against the remaining total and remaining discount. For
 * example, a total of 400 and a discount of 40 with A = 100 at quantity 2 and B = 300 at quantity
 * 1: A gets 10, so a unit price of 45, leaving 300 and 30; B then gets 30, so 270.
 */
fun Receipt.getPositionsWithDocumentDiscount(documentDiscount: BigDecimal): List<Position> =
    getTotalWithoutDocumentDiscount()  // Всего по документу (граница вычитания скидки)
        .let { d ->
            if (d.isZero) positions
            else {
                // Остаток суммы и скидки пересчитывается после каждой позиции
                positions.fold<Position, Triple<List<Position>, BigDecimal, BigDecimal>>(Triple(emptyList(), d, documentDiscount)) { (list, total, discount), position ->
                    val positionTotalDiscount = MoneyCalculator.divide(MoneyCalculator.multiply(position.totalWithoutDocumentDiscount, discount), total)
                    val positionDiscountablePrice = position.totalWithoutDocumentDiscount.subtract(positionTotalDiscount)
                    val discountPerQuantity = MoneyCalculator.divide(positionDiscountablePrice, position.quantity)
                    val totalWithoutFrictions = MoneyCalculator.multiply(discountPerQuantity, position.quantity)
                    // The difference between the original total and the rounded unit price ×
                    // quantity is the discount this position really received. Taking it, not the
                    // raw share, off the remaining discount passes rounding leftovers on to later
                    // positions.
                    val positionFrictions = position.totalWithoutDocumentDiscount.subtract(totalWithoutFrictions)
                    val remainingTotal = total.subtract(position.totalWithoutDocumentDiscount)
                    val remainingDiscount = discount.subtract(positionFrictions)
                    Triple(list + Position.Builder.copyFrom(position).setPriceWithDiscountPosition(discountPerQuantity).build(), remainingTotal, remainingDiscount)
                }.first
            }
        }

/**
 * Fiscal operation title for each receipt type; every type has an entry, so adding a type needs a
 * new title here.
 */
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

/**
 * Short display title for each receipt type, separate from the fiscal wording above.
 */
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

/**
 * Maps each type to its opposite direction, and applying it twice gives back the starting type.
 */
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

/**
 * SELL and BUYBACK count as income, while PAYBACK and BUY do not.
 */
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

/**
 * Marked alcohol, tobacco, tobacco products and both beer kinds are titled as excise goods.
 * ALCOHOL_NOT_MARKED is a plain good here, and SERVICE has its own title.
 */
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

/**
 * The when has no else branch, so a new ProductType value will not compile until it is put in one
 * group or the other.
 */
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

/**
 * Only marked and unmarked alcohol and the two beer types are alcohol; NOT_ALCOHOL_BEER_MARKED is
 * not.
 */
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
 * A null settlement method has the same title as full settlement.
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

/**
 * Printed title for each agent type.
 */
fun Agent.Type.getTitle(): String =
    when (this) {
        Agent.Type.AGENT -> "АГЕНТ"
        Agent.Type.COMMISSIONER -> "КОМИССИОНЕР"
        Agent.Type.ATTORNEY_IN_FACT -> "ПОВЕРЕННЫЙ"
        Agent.Type.PAYMENT_AGENT -> "ПЛ. АГЕНТ"
        Agent.Type.BANK_PAYMENT_AGENT -> "БАНК. ПЛ. АГЕНТ"
    }

/**
 * Printed title for each subagent type.
 */
fun Subagent.Type.getTitle(): String =
    when (this) {
        Subagent.Type.PAYMENT_SUBAGENT -> "ПЛ. СУБАГЕНТ"
        Subagent.Type.BANK_PAYMENT_SUBAGENT -> "БАНК. ПЛ. СУБАГЕНТ"
    }

/**
 * Short title for each taxation system.
 */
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



/**
 * A purchaser with only a document number, no document type and no INN gets a type inferred from
 * that number. It is then rebuilt from name, number and type alone. The FFD step below then moves
 * a natural person's number to another constructor field.
 */
fun Purchaser?.normalize(ffdVersion: FfdVersion?): Purchaser? {
    return (if (this == null) null else {
        if ((documentType == null) && (innNumber == null) && (documentNumber != null)) {
            val type = when {
                // The all-zeros test runs before the length tests, so "0000000000" is a natural
                // person even though it has 10 characters. Other numbers: 10 characters give a
                // legal entity, 12 give an entrepreneur, and any other length a natural person.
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
            // Only for FFD 1.05 and a natural person with a non-blank number: the number moves
            // from the second Purchaser constructor argument to the fifth. Other versions and
            // purchaser types pass through unchanged.
            Purchaser(name, null, null, null, documentNumber, type)
        } else this
    }
}
