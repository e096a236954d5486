/*
 * Scales bitmaps to fit a box and reduces a packed RGB color to a one-bit dark/light value.
 */
package ru.lorvabex.helpers

import android.graphics.Bitmap

object BitmapHelper {

    fun resize(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        if (maxHeight > 0 && maxWidth > 0) {
            val width = image.width
            val height = image.height
            val ratioBitmap = (width.toFloat()) / (height.toFloat())
            val ratioMax = (maxWidth.toFloat()) / (maxHeight.toFloat())

            var finalWidth = maxWidth
            var finalHeight = maxHeight
            // Keeps the aspect ratio, scaling up or down. For example, 400x200 into 100x100 gives
            // height 100/2 = 50, so the result is 100x50. A non-positive bound returns the image
            // unchanged.
            if (ratioMax > ratioBitmap) {
                finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
            } else {
                finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
            }

            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
        } else {
            return image
        }
    }

    fun getBitColor(color: Int): Int {

        val red = (color shr 16) and 0xff
        val green = (color shr 8) and 0xff
        val blue = (color) and 0xff

        val grey = red * 0.2989 + green * 0.5870 + blue * 0.1140

        // Light maps to 0 and dark to 1, with alpha ignored. 0xFF808080 weighs just under 128 and
        // returns 1.
        return if (grey.toInt() > 128) 0 else 1
    }
}
