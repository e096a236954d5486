package ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings

import ru.lorvabex.evotorhelpers.labelhelpers.PixelConverterHelperWithoutSetScale
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper

class CommonLayoutSettings {
    var marginBottom: Int = 0
    var marginLeft: Int = 0
    var marginRight: Int = 0
    var marginTop: Int = 0

    /**
     * Width and height are in millimetres, like the margins; the converters take DPI and width, so
     * a label 30 mm wide at 203 DPI is the default.
     */
    var DPI: Int = 203
    var width: Int = 30
    var height: Int = 20

    fun getPixelsConverterHelper(): PixelsConverterHelper {
        return PixelConverterHelperWithoutSetScale(DPI, width)
    }

    fun getPixelsConverterInstance(): PixelsConverterHelper {
        return PixelsConverterHelper(DPI, width)
    }

    fun getMarginTopPixels(): Int {
        return convertToPixels(marginTop)
    }
    fun getMarginRightPixels(): Int {
        return convertToPixels(marginRight)
    }
    fun getMarginBottomPixels(): Int {
        return convertToPixels(marginBottom)
    }
    fun getMarginLeftPixels(): Int {
        return convertToPixels(marginLeft)
    }
    /**
     * Margins are subtracted before conversion, so 30 mm width with 2 mm left and 3 mm right
     * converts 25 mm; margins wider than the label give a negative value.
     */
    fun getPrintableWidthPixels(): Int {
        return convertToPixels(width - (marginLeft + marginRight))
    }
    /**
     * Every margin goes through the converter without set scale, unlike the one passed to the
     * layout helper.
     */
    private fun convertToPixels(millimeters: Int): Int {
        return getPixelsConverterHelper().getPixelsFromMM(millimeters)
    }
}
