/*
 * Declares barcode operations: detecting a string's format, computing check digits, validating
 * UPC/EAN checksums, and drawing barcodes to an Android Bitmap through a zxing BitMatrix.
 * getBarcodeBitmap is the high-level entry point, taking size, content, width mode, optional
 * format and encode hints.
 */
package ru.lorvabex.helpers

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix

interface IBarcodeHelper {

    /**
     * This value is passed to getBarcodeBitmap to choose the bar width style.
     */
    enum class BarcodeWidthMode {
        DEFAULT,
        EXTRA
    }

    companion object {
        /**
         * These are the six retail symbologies, all of which also appear in ONE_D_FORMATS.
         */
        val PRODUCT_FORMATS =
            setOf(
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED
            )
        /**
         * This holds PRODUCT_FORMATS plus five more linear symbologies: CODE_39, CODE_93,
         * CODE_128, ITF and CODABAR, for eleven in total.
         */
        val ONE_D_FORMATS = setOf(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR
        )
    }

    /**
     * The result is nullable, so callers must handle a string that matches no format. The optional
     * set can narrow the candidates.
     */
    fun detectFormat(barcode: String, allowed: Set<BarcodeFormat>? = null): BarcodeFormat?

    fun getCheckDigit(data: String): Char

    fun checkStandardUPCEANChecksum(barcode: CharSequence): Boolean

    fun makeBarcode(barcodeWidth: Int, barcodeHeight: Int, barcode: String): Bitmap

    fun renderMatrix(requestedWidth: Int, requestedHeight: Int, bitMatrix: BitMatrix): Bitmap

    /**
     * With no format given, the format is chosen by the implementation. The mode selects between
     * DEFAULT (also for null) and EXTRA bar widths.
     */
    fun getBarcodeBitmap(
        barcodeWidth: Int,
        barcodeHeight: Int,
        barcode: String,
        mode: BarcodeWidthMode? = BarcodeWidthMode.DEFAULT,
        format: BarcodeFormat? = null,
        hints: Map<EncodeHintType, Any>? = mapOf()
    ): Bitmap

}
