/*
 * Builds the NetMonet tip link and a printable block showing it. buildUrl puts the employee code
 * into the path, and the point plus the optional total, receipt number and table into query
 * parameters. generate encodes that URL as a QR bitmap and centres it horizontally on a white
 * image as wide as the printout. It returns a caption followed by that image.
 */
package ru.lorvabex.evotor.restaurant.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import ru.evotor.devices.commons.printer.printable.IPrintable
import ru.evotor.devices.commons.printer.printable.PrintableImage
import ru.evotor.devices.commons.printer.printable.PrintableText
import ru.lorvabex.helpers.BarcodeHelper

/**
 * NetMonet tip QR for printing: a caption and the QR of the tip link of the point (wpid) and the
 * employee (code), centred on the printable width.
 */
object NetMonetQRCodeGenerator {

    const val BASE_URL = "https://netmonet.co/tip/"

    fun buildUrl(wpid: String, employeeCode: String, parameters: TipQRParameters): String {
        // Uri.encode escapes the employee code, so characters such as '/' or spaces cannot change
        // the path.
        val builder = Uri.parse(BASE_URL + Uri.encode(employeeCode)).buildUpon()
            .appendQueryParameter("o", wpid)
        // The total is rounded half-up to two places, so 150.5 becomes "150.50". Null parameters
        // are left out of the query.
        parameters.total?.let { builder.appendQueryParameter("s", it.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()) }
        parameters.receiptNumber?.let { builder.appendQueryParameter("r", it) }
        parameters.table?.let { builder.appendQueryParameter("t", it) }
        return builder.build().toString()
    }

    fun generate(wpid: String, employeeCode: String, parameters: TipQRParameters, widthPx: Int): List<IPrintable> {
        // The QR side is two thirds of the width but at least 100 px: 576 px gives 384, and 120 px
        // gives 100 rather than 80.
        val size = (widthPx * 2 / 3).coerceAtLeast(100)
        val qr = BarcodeHelper.getBarcodeBitmap(size, size, buildUrl(wpid, employeeCode, parameters), format = BarcodeFormat.QR_CODE)
        // The image is never narrower than the QR, so a width below 100 still fits the 100 px
        // code; its height equals the QR side.
        val image = Bitmap.createBitmap(widthPx.coerceAtLeast(size), size, Bitmap.Config.RGB_565)
        Canvas(image).apply {
            drawColor(Color.WHITE)
            // Integer centring: a 576 px image and a 384 px QR leave 96 px on each side.
            drawBitmap(qr, ((image.width - qr.width) / 2).toFloat(), 0f, null)
        }
        return listOf(PrintableText("Оставить чаевые:"), PrintableImage(image))
    }
}
