/*
 * A converter whose scale stays at 1 from construction; any setScale call throws RuntimeException.
 */
package ru.lorvabex.evotorhelpers.labelhelpers

class PixelConverterHelperWithoutSetScale(dpi: Int, width: Int) : PixelsConverterHelper(
    dpi, width
) {

    override fun getScale(): Float = super.getScale()

    override fun setScale(scale: Float) {
        throw RuntimeException("setScale not work")
    }
}
