/*
 * Picks the printer barcode type for a code string and delegates the rest of IBarcodeHelper to the
 * shared BarcodeHelper.
 */
package ru.lorvabex.evotorhelpers

import android.text.TextUtils
import ru.evotor.devices.commons.printer.printable.PrintableBarcode
import ru.lorvabex.helpers.IBarcodeHelper

object BarcodeHelper : IBarcodeHelper by ru.lorvabex.helpers.BarcodeHelper {
    /**
     * The order of the checks matters. Any non-digit gives QR_CODE, digits with a failing UPC/EAN
     * checksum give CODE39, and only valid codes are sorted by length; a valid 13-digit code, for
     * example, gives EAN13.
     */
    fun getBarcodeType(barcode: String) = when {
        !TextUtils.isDigitsOnly(barcode) -> PrintableBarcode.BarcodeType.QR_CODE
        !checkStandardUPCEANChecksum(barcode) -> PrintableBarcode.BarcodeType.CODE39
        barcode.length == 13 -> PrintableBarcode.BarcodeType.EAN13
        barcode.length == 12 -> PrintableBarcode.BarcodeType.UPCA
        barcode.length == 8 -> PrintableBarcode.BarcodeType.EAN8
        else -> PrintableBarcode.BarcodeType.CODE39 //прочие длины печатаются как CODE39
    }
}
