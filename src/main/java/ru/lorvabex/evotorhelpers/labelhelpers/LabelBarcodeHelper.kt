/*
 * Turns a barcode string into a bitmap after choosing its format from the fixed 1D formats plus at
 * most one 2D format chosen by the caller.
 */
package ru.lorvabex.evotorhelpers.labelhelpers

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import ru.lorvabex.evotorhelpers.BarcodeHelper
import ru.lorvabex.helpers.IBarcodeHelper

object LabelBarcodeHelper {
    val BARCODES_1D = setOf(
        BarcodeFormat.UPC_E,
        BarcodeFormat.UPC_A,
        BarcodeFormat.EAN_13,
        BarcodeFormat.EAN_8,
        BarcodeFormat.CODE_39,
        BarcodeFormat.CODE_128
    )
    val BARCODES_2D = sortedSetOf(
        BarcodeFormat.DATA_MATRIX,
        BarcodeFormat.QR_CODE
    )

    fun generateBarcode(
        barcode: String?,
        width: Int,
        height: Int,
        format2D: BarcodeFormat?,
        widthMode: IBarcodeHelper.BarcodeWidthMode = IBarcodeHelper.BarcodeWidthMode.DEFAULT
    ): Bitmap? {
        // Null or blank input, or text that fits none of the allowed formats, yields null instead
        // of a bitmap.
        if (barcode.isNullOrBlank()) {
            return null
        }
        val availableBarcodes = BARCODES_1D + setOfNotNull(format2D)
        val format = BarcodeHelper.detectFormat(barcode, availableBarcodes) ?: return null
        return BarcodeHelper.getBarcodeBitmap(width, height, barcode, widthMode, format)
    }
}
