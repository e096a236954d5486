// Stand-in for the Evotor SDK, written for this build: the printables of a printer document.
package ru.evotor.devices.commons.printer.printable

import android.graphics.Bitmap

interface IPrintable

open class PrintableText(val text: String) : IPrintable {
    override fun toString() = text
}

class PrintableImage(val bitmap: Bitmap) : IPrintable {
    override fun toString() = "[IMAGE ${bitmap.width}x${bitmap.height}]"
}

class PrintableBarcode(val barcodeValue: String, val barcodeType: BarcodeType) : IPrintable {
    enum class BarcodeType { EAN8, UPCA, EAN13, CODE39, QR_CODE }

    override fun toString() = "[$barcodeType $barcodeValue]"
}
