/*
 * Picks a barcode format for a string, encodes it with ZXing's MultiFormatWriter and paints the
 * resulting bit matrix into an ARGB Bitmap. getBarcodeBitmap chooses or accepts a format,
 * estimates a pixel width from the string length, encodes at that size and passes the matrix to
 * renderMatrix. makeBarcode is that same path with DEFAULT width mode. The UPC/EAN checksum test
 * guides format choice in both detectFormat and getBarcodeBitmap.
 */
package ru.lorvabex.helpers

import android.graphics.Bitmap
import android.text.TextUtils

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

import kotlin.math.min

object BarcodeHelper : IBarcodeHelper {

    const val BLACK = 0xFF000000.toInt()
    /**
     * Alpha is 0x88, so light cells come out partly transparent white, while pixels outside the
     * drawn cells stay 0, which is fully transparent.
     */
    const val WHITE = 0x88FFFFFF.toInt()

    const val WIDTH_WRAP_SIZE = -1

    /**
     * A null allowed set permits every format because each test uses != false, while an empty set
     * blocks all of them.
     */
    override fun detectFormat(
        barcode: String,
        allowed: Set<BarcodeFormat>?
    ): BarcodeFormat? {
        if (TextUtils.isDigitsOnly(barcode)) {

            if (checkStandardUPCEANChecksum(barcode)) {

                when (barcode.length) {
                    13 -> if (allowed?.contains(BarcodeFormat.EAN_13) != false) return BarcodeFormat.EAN_13
                    12 -> if (allowed?.contains(BarcodeFormat.UPC_A) != false) return BarcodeFormat.UPC_A
                    8 -> if (allowed?.contains(BarcodeFormat.EAN_8) != false) return BarcodeFormat.EAN_8
                }
            }

            if (allowed?.contains(BarcodeFormat.CODE_128) != false && barcode.length < 16) {
                return BarcodeFormat.CODE_128
            }

            // Numeric strings reach CODE_39 only when CODE_128 is excluded, since any length up to
            // 13 already passes the CODE_128 test.
            if (allowed?.contains(BarcodeFormat.CODE_39) != false && barcode.length <= 13) {
                return BarcodeFormat.CODE_39
            }

            if (allowed?.contains(BarcodeFormat.QR_CODE) == false) {
                if (allowed.contains(BarcodeFormat.DATA_MATRIX)) return BarcodeFormat.DATA_MATRIX
                return null
            }

            return BarcodeFormat.QR_CODE
        }

        if (allowed?.contains(BarcodeFormat.QR_CODE) == false) {
            if (allowed.contains(BarcodeFormat.DATA_MATRIX)) return BarcodeFormat.DATA_MATRIX
            if (allowed.contains(BarcodeFormat.CODE_128)) return BarcodeFormat.CODE_128
            return null
        }

        return BarcodeFormat.QR_CODE
    }

    /**
     * Weights digits 1,3,1,... from the left, takes the sum mod 10 and returns the digit that
     * brings it to a multiple of ten, using ':' as '0' plus ten. For example, "1234567" gives 16 +
     * 3*12 = 52, cs 2, so '8'.
     */
    override fun getCheckDigit(data: String): Char {
        var cs = 0
        val len = data.length
        for (i in 0 until len) {
            cs += if (i % 2 == 0) (data[i].code - '0'.code)
            else
                3 * (data[i].code - '0'.code)
        }
        cs %= 10
        return if (cs != 0)
            (':'.code - cs).toChar()
        else '0'
    }

    override fun makeBarcode(barcodeWidth: Int, barcodeHeight: Int, barcode: String): Bitmap {
        return getBarcodeBitmap(
            barcodeWidth, barcodeHeight, barcode, IBarcodeHelper.BarcodeWidthMode.DEFAULT
        )
    }

    override fun getBarcodeBitmap(
        barcodeWidth: Int,
        barcodeHeight: Int,
        barcode: String,
        mode: IBarcodeHelper.BarcodeWidthMode?,
        format: BarcodeFormat?,
        hints: Map<EncodeHintType, Any>?
    ): Bitmap {

        // With no format given, strings over 80 chars go to DATA_MATRIX. Checksum-valid
        // 13/12/8/7-digit strings go to EAN_13/UPC_A/EAN_8/UPC_E, other digit strings to CODE_39,
        // and the rest to CODE_128.
        val formatBase: BarcodeFormat = format ?: when {
            barcode.length > 80 -> BarcodeFormat.DATA_MATRIX

            checkStandardUPCEANChecksum(barcode) -> when (barcode.length) {
                13 -> BarcodeFormat.EAN_13
                12 -> BarcodeFormat.UPC_A
                8 -> BarcodeFormat.EAN_8
                7 -> BarcodeFormat.UPC_E
                else -> BarcodeFormat.CODE_128
            }

            TextUtils.isDigitsOnly(barcode) -> BarcodeFormat.CODE_39

            else -> BarcodeFormat.CODE_128
        }

        // Estimated pixels per character. Linear codes get 25, or 75 for strings of 7 chars or
        // fewer. 2D codes use height divided by length, so width comes back to about the height.
        val charWidth = when (formatBase) {
            BarcodeFormat.EAN_13 -> 17.982f // fixed size
            BarcodeFormat.UPC_A -> 17.982f // fixed size
            BarcodeFormat.EAN_8 -> 18f // fixed size
            BarcodeFormat.UPC_E -> 17.982f // fixed size
            BarcodeFormat.CODE_39-> (25f * if (barcode.length > 7) 1 else 3)
            BarcodeFormat.CODE_93-> TODO()
            BarcodeFormat.CODE_128 -> (25f * if (barcode.length > 7) 1 else 3)
            BarcodeFormat.PDF_417 -> (barcodeHeight / barcode.length.toFloat())
            BarcodeFormat.DATA_MATRIX -> (barcodeHeight / barcode.length.toFloat())
            BarcodeFormat.QR_CODE -> (barcodeHeight / barcode.length.toFloat())
            BarcodeFormat.MAXICODE -> TODO()
            BarcodeFormat.RSS_14 -> TODO()
            BarcodeFormat.RSS_EXPANDED -> TODO()
            BarcodeFormat.UPC_EAN_EXTENSION -> TODO()
            BarcodeFormat.ITF -> TODO()
            BarcodeFormat.CODABAR -> TODO()
            BarcodeFormat.AZTEC -> TODO()
        }

        val writer = MultiFormatWriter()

        // For example, "ABC123" as CODE_128 gives 6 * 75 = 450 px.
        val barcodeLinesWidth = (charWidth * barcode.length).toInt()

        // DEFAULT caps the request at the estimate, so a 600 px request for "ABC123" becomes 450.
        // EXTRA keeps the request unless it is WIDTH_WRAP_SIZE.
        val w = when (mode) {
            IBarcodeHelper.BarcodeWidthMode.DEFAULT, null ->
                min(barcodeWidth, barcodeLinesWidth)
            IBarcodeHelper.BarcodeWidthMode.EXTRA ->
                if (barcodeWidth == WIDTH_WRAP_SIZE)
                    barcodeLinesWidth
                else barcodeWidth
        }

        val bitMatrix = writer.encode(
            barcode,
            formatBase,
            w,
            barcodeHeight,
            hints
        )

        return renderMatrix(w, barcodeHeight, bitMatrix)
    }

    override fun renderMatrix(requestedWidth: Int, requestedHeight: Int, bitMatrix: BitMatrix): Bitmap {
        val bitWidth = bitMatrix.width
        val bitHeight = bitMatrix.height

        // each matrix cell becomes a square of barW x barW pixels
        val barWForWidth = requestedWidth / bitWidth
        val barWForHeight = requestedHeight / bitHeight
        // Integer division keeps cells whole and square. For example, a 33x33 matrix in 200x200
        // gives 6, drawing 198x198 from the top-left and leaving right and bottom strips
        // transparent. A matrix larger than the request gives 0 and paints nothing.
        val barW = if (barWForWidth > barWForHeight) barWForHeight else barWForWidth

        val lWidth = requestedWidth
        val lHeight = requestedHeight

        val pixels = IntArray(lWidth * lHeight)

        var iLineY = 0

        for (y in 0 until bitHeight) {
            for (yy in 0 until barW) {
                var offset = iLineY
                for (x in 0 until bitWidth) {
                    val color = if (bitMatrix[x, y]) BLACK else WHITE

                    for (xx in 0 until barW) {
                        pixels[offset + xx] = color
                    }
                    offset += barW
                }
                // Moves down one full bitmap row, so each matrix row fills barW pixel rows.
                iLineY += lWidth
            }
        }

        val bitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888)

        bitmap.setPixels(pixels, 0, lWidth, 0, 0, lWidth, lHeight)

        return bitmap
    }

    /**
     * Digits at even distance from the end count once and the others three times, and the total
     * must end in 0. For example, "12345670" gives 3*16 + 12 = 60, which is valid. An empty string
     * or any non-digit returns false.
     */
    override fun checkStandardUPCEANChecksum(s: CharSequence): Boolean {
        val length = s.length
        if (length == 0) {
            return false
        }
        var sum = 0
        var i = length - 2
        while (i >= 0) {
            val digit = s[i].code - '0'.code
            if (digit < 0 || digit > 9) {
                return false
            }
            sum += digit
            i -= 2
        }
        sum *= 3
        i = length - 1
        while (i >= 0) {
            val digit = s[i].code - '0'.code
            if (digit < 0 || digit > 9) {
                return false
            }
            sum += digit
            i -= 2
        }
        return sum % 10 == 0
    }
}
