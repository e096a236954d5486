/*
 * Holds the label size, resolution and margins as whole numbers, and derives pixel values from
 * them on every read. Each getter builds a fresh converter from the current DPI and width, so
 * changes to those fields apply to the next read without any refresh step.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings

import ru.lorvabex.evotorhelpers.labelhelpers.PixelConverterHelperWithoutSetScale
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper

class CommonLayoutSettings {
    var marginBottom: Int = 0
    var marginLeft: Int = 0
    var marginRight: Int = 0
    var marginTop: Int = 0

    var DPI: Int = 203
    var width: Int = 30
    var height: Int = 20

    /**
     * Each access creates a new converter, and all of the margin and width pixel getters below
     * convert through this one.
     */
    val pixelsConverterHelper: PixelsConverterHelper
        get() = PixelConverterHelperWithoutSetScale(DPI, width)

    val pixelsConverterInstance: PixelsConverterHelper
        get() = PixelsConverterHelper(DPI, width)

    val marginTopPixels: Int
        get() = convertToPixels(marginTop)
    val marginRightPixels: Int
        get() = convertToPixels(marginRight)
    val marginBottomPixels: Int
        get() = convertToPixels(marginBottom)
    val marginLeftPixels: Int
        get() = convertToPixels(marginLeft)
    /**
     * The margins are subtracted before conversion, so with the default width and 2 mm margins on
     * each side, 30 - (2 + 2) = 26 mm is converted.
     */
    val printableWidthPixels: Int
        get() = convertToPixels(width - (marginLeft + marginRight))
    private fun convertToPixels(millimeters: Int): Int {
        return pixelsConverterHelper.getPixelsFromMM(millimeters)
    }
}
