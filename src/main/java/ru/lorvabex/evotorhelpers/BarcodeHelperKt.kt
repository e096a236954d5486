/*
 * Maps each printer barcode type to the matching ZXing BarcodeFormat, so a type chosen by
 * BarcodeHelper.getBarcodeType can be passed to ZXing.
 */
@file:JvmName("BarcodeHelperKt")

package ru.lorvabex.evotorhelpers

import com.google.zxing.BarcodeFormat
import ru.evotor.devices.commons.printer.printable.PrintableBarcode

fun PrintableBarcode.BarcodeType.toBarcodeFormat() = when (this) {
    PrintableBarcode.BarcodeType.EAN8 -> BarcodeFormat.EAN_8
    PrintableBarcode.BarcodeType.UPCA -> BarcodeFormat.UPC_A
    PrintableBarcode.BarcodeType.EAN13 -> BarcodeFormat.EAN_13
    PrintableBarcode.BarcodeType.CODE39 -> BarcodeFormat.CODE_39
    PrintableBarcode.BarcodeType.QR_CODE -> BarcodeFormat.QR_CODE
}
