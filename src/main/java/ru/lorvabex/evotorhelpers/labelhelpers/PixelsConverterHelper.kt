/*
 * Converts between millimetres, font sizes and pixels for a given DPI and width, with every result
 * multiplied by a mutable scale.
 */
package ru.lorvabex.evotorhelpers.labelhelpers

import kotlin.math.roundToInt

open class PixelsConverterHelper {
    private val DPI: Int
    private val width: Int
    private var scale: Float

    /**
     * Copies the DPI, the width and the current scale of another converter, so the copy can then
     * be given a new scale without changing the source.
     */
    constructor(converterHelper: PixelsConverterHelper) {
        scale = 1f
        DPI = converterHelper.DPI
        width = converterHelper.width
        setScale(converterHelper.getScale())
    }

    constructor(dpi: Int, width: Int) {
        DPI = dpi
        scale = 1f
        this.width = width
    }

    open fun getScale(): Float = scale

    open fun setScale(scale: Float) {
        this.scale = scale
    }

    fun getPixelsFromMM(millimeters: Float): Int = getPixelsFromMM(millimeters, getScale())

    fun getPixelsFromMM(millimeters: Int): Int = getPixelsFromMM(millimeters.toFloat())

    /**
     * Truncates toward zero: 10 mm at 203 DPI and scale 1 gives 79.9, so 79 pixels.
     */
    fun getPixelsFromMM(millimeters: Float, scale: Float): Int =
        (scale * millimeters * DPI / 25.4).toInt()

    fun getMMFromPixels(pixels: Int): Int = ((pixels * 25.4F) / (DPI * getScale())).roundToInt()

    /**
     * One font unit is a thirtieth of width in pixels, multiplied by the scale.
     */
    fun getPixelsFromFontSize(fontSize: Int): Float =
        getScale() * fontSize * (this.width / 30.0F)

    fun getFontSizeFromPixels(pixels: Float): Int =
        ((pixels * 30.0).toFloat() / (this.width * getScale())).roundToInt()
}
