package ru.lorvabex.evotorhelpers.labelhelpers

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.lorvabex.evotorhelpers.labelhelpers.data.ProductData
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.LayoutRenderSettings

/** The label renderer laying out one price label of the default 30 x 20 mm size at 203 dpi. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelRenderHelperTest {

    @Test
    fun priceLabelHasTheLabelSizeAndPrintsOnIt() {
        val settings = LayoutRenderSettings()
        // The class runs with GraphicsMode NATIVE, so drawing on the bitmap sets real pixels.
        val bitmap = LabelRenderHelper(settings).renderPrice(ProductData("Молоко 1 л", "89.90", "4600000000008", "123"))

        // 30 mm and 20 mm at 203 dpi, truncated: 239 x 159 pixels.
        assertEquals(239, bitmap.width)
        assertEquals(159, bitmap.height)
        // 30 / 25.4 x 203 = 239.76, so 239 pixels, the full label width, can be printed on.
        assertEquals(settings.commonSettings.printableWidthPixels, 239)

        // A pixel with a red channel below 128 counts as dark.
        val dark = (0 until bitmap.height).sumOf { y ->
            (0 until bitmap.width).count { x -> Color.red(bitmap.getPixel(x, y)) < 128 }
        }
        // More than 100 dark pixels means something was drawn on the label.
        assertTrue("nothing was drawn on the label", dark > 100)
    }
}
