/*
 * Turns a scanned marking code into a receipt position. A 14-character slice of the mark is used
 * as a barcode, and positions with that barcode are fetched through ReceiptsService. The first
 * match is accepted only if the mark length is allowed for its product type. An accepted match is
 * returned as a rebuilt Position carrying the raw mark. The object keeps no mutable state, so its
 * methods can be called in any order.
 */
package ru.lorvabex.evotorhelpers.mark

import android.content.Context
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotorhelpers.api.ReceiptsService

object MarkHelper {

    private const val MIN_LENGTH_MARK = 20

    /**
     * Input shorter than MIN_LENGTH_MARK gives null, so both substrings below stay in range: 20
     * characters already reach past index 16.
     */
    fun getBarcodeFromMark(rawMark: String): String? {
        if (rawMark.length < MIN_LENGTH_MARK) {
            return null
        }

        // For a 29-character mark the slice is characters 0 to 13. For any other length of 20 or
        // more it is characters 2 to 15.
        val barcode = if (rawMark.length == 29) {
            rawMark.substring(0, 14)
        } else {
            rawMark.substring(2, 16) // 14 символов
        }

        // For example, the slice "00460123456789" becomes "460123456789".
        return barcode.replaceFirst(Regex("^0+"), "") // Убрать лидирующие нули
    }

    /**
     * Only the first position found by barcode is considered. If it has no type or fails the
     * length check, null is returned and later matches are not tried.
     */
    fun findPositionByMark(context: Context, rawMark: String): Position? {
        val barcodeFromMark = getBarcodeFromMark(rawMark) ?: return null

        // Ищем позицию по штрихкоду
        return ReceiptsService.getPositionsByBarcode(context, barcodeFromMark).firstOrNull()
            ?.takeIf { position ->
                position.productType?.let { type ->
                    checkMarkLength(rawMark, type) // Проверяем длину КМ для типа позиции
                } ?: false // Позицию без типа не принимаем
            }
            ?.let { position ->
                Position.Builder.copyFrom(position)
                    .setMark(rawMark)
                    .build()
            }
    }

    @Suppress("RedundantIf", "IfThenToElvis")
    fun checkMarkLength(rawMark: String, type: ProductType): Boolean {
        // Types that lengthMark maps to null accept a mark of any length.
        val allowedLengths = lengthMark(type) ?: return true

        // For example, TOBACCO_PRODUCTS_MARKED allows 42 or 31 characters, so a 40-character mark
        // is rejected.
        return allowedLengths.any { rawMark.length == it }
    }

    /**
     * The when covers every ProductType constant without an else branch. A constant added to the
     * enum therefore stops compilation until it is placed here.
     */
    private fun lengthMark(productType: ProductType): List<Int>? = when (productType) {
        ProductType.NORMAL,
        ProductType.ALCOHOL_MARKED,
        ProductType.ALCOHOL_NOT_MARKED,
        ProductType.SERVICE -> // Длина КМ не проверяется
            null
        ProductType.TOBACCO_MARKED -> listOf(129)
        ProductType.SHOES_MARKED -> listOf(85)
        ProductType.MEDICINE_MARKED -> listOf(85)
        ProductType.TYRES_MARKED -> listOf(85)
        ProductType.PERFUME_MARKED -> listOf(92)
        ProductType.PHOTOS_MARKED -> listOf(129)
        ProductType.LIGHT_INDUSTRY_MARKED -> null
        ProductType.TOBACCO_PRODUCTS_MARKED -> listOf(42, 31)
        ProductType.DAIRY_MARKED -> listOf(38)
        ProductType.WATER_MARKED -> listOf(85)
        ProductType.BIKE_MARKED,
        ProductType.JEWELRY_MARKED,
        ProductType.FUR_MARKED,
        ProductType.LOTTERY_TICKET,
        ProductType.LOTTERY_PRIZE,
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
        ProductType.VEGETABLE_OIL_MARKED -> null
    }

    /**
     * The code is tried as a plain barcode first. On a hit, the position is returned without a
     * mark. Only on a miss is the code parsed as a mark.
     */
    fun findPositionByBarcodeOrMark(context: Context, code: String): Position? = ReceiptsService.getPositionsByBarcode(context, code)
        .firstOrNull()
        ?: findPositionByMark(context, code)

}
