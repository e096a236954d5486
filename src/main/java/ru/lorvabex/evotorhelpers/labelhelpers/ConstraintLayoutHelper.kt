/*
 * Renders a ConstraintLayout of label elements into a black-and-white bitmap, and rescales the
 * layout and its children so the label fits a target size. updateConstraintLayout sets the
 * layout's pixel size from the settings' millimetre width and height times a scale. It then
 * converts each child from the converter's old scale to the new one, and only after that stores
 * the new scale in the converter. getBitmap uses the layout params as exact pixel sizes, so
 * updateConstraintLayout must give them positive values before getBitmap is called.
 */
package ru.lorvabex.evotorhelpers.labelhelpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CommonLayoutSettings
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.BarcodeView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.HorizontalLineView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewWrapper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.VerticalLineView

object ConstraintLayoutHelper {
    /**
     * Measures and lays out the layout at exactly its layoutParams size, so it can be drawn
     * without being attached to a window; a width or height of zero or a negative constant such as
     * MATCH_PARENT makes Bitmap.createBitmap throw.
     */
    fun getBitmap(constraintLayout: ConstraintLayout): Bitmap {
        val width = constraintLayout.layoutParams.width
        val height = constraintLayout.layoutParams.height
        constraintLayout.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        constraintLayout.layout(0, 0, width, height)
        val cvBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        // create a Canvas with the specific bitmap to draw into
        val c = Canvas(cvBitmap)
        // RGB_565 has no alpha channel, so the canvas is filled white first; anything the layout
        // leaves transparent comes out white rather than black.
        c.drawColor(Color.WHITE)
        constraintLayout.draw(c)

        toOnlyBlackWhiteColors(cvBitmap)

        return cvBitmap
    }

    /**
     * Walks every pixel and compares its ARGB int with a fixed threshold, setting it to pure white
     * or pure black, so the result holds only these two colours.
     */
    private fun toOnlyBlackWhiteColors(cvBitmap: Bitmap) {
        var color: Int
        for (x in 0 until cvBitmap.width) {
            for (y in 0 until cvBitmap.height) {
                color = cvBitmap.getPixel(x, y)
                cvBitmap.setPixel(x, y, if (color > -0x777778) Color.WHITE else Color.BLACK)
            }
        }
    }

    /**
     * обновить размер constraintLayout и размеры, расположение, отступы вью исходя из
     * commonRenderSettings.width и commonRenderSettings.height
     * constraintLayout впишется в maxWidth & maxHeight
     */
    fun updateConstraintLayout(
        commonRenderSettings: CommonLayoutSettings,
        constraintLayout: ConstraintLayout,
        converter: PixelsConverterHelper,
        maxWidth: Float,
        maxHeight: Float
    ) {
        val widthPixelsInOriginalSize =
            commonRenderSettings.pixelsConverterHelper.getPixelsFromMM(commonRenderSettings.width)
        val heightPixelsInOriginalSize =
            commonRenderSettings.pixelsConverterHelper.getPixelsFromMM(commonRenderSettings.height)
        updateConstraintLayout(
            commonRenderSettings,
            constraintLayout,
            converter,
            getScale(
                widthPixelsInOriginalSize,
                heightPixelsInOriginalSize,
                maxWidth,
                maxHeight
            )
        )
    }

    /**
     * Takes the smaller of the two ratios so both sides fit; for example, 400x300 pixels into a
     * 200x200 box gives min(0.5, 0.667) = 0.5, a 200x150 result.
     */
    private fun getScale(
        originalWidth: Int,
        originalHeight: Int,
        maxWidth: Float,
        maxHeight: Float
    ): Float {
        return (maxWidth / originalWidth).coerceAtMost(
            maxHeight / originalHeight
        )
    }

    fun updateConstraintLayout(
        commonRenderSettings: CommonLayoutSettings,
        constraintLayout: ConstraintLayout,
        converter: PixelsConverterHelper,
        scale: Float
    ) {
        val widthPixels =
            commonRenderSettings.pixelsConverterHelper.getPixelsFromMM(
                commonRenderSettings.width
            )
        val heightPixels =
            commonRenderSettings.pixelsConverterHelper.getPixelsFromMM(
                commonRenderSettings.height
            )
        val layoutParams = constraintLayout.layoutParams
        layoutParams.width = (widthPixels * scale).toInt()
        layoutParams.height = (heightPixels * scale).toInt()
        constraintLayout.layoutParams = layoutParams
        // The views must be updated before converter.setScale, because updateViews reads the
        // converter's current scale as the old one; if the new scale were already set, diffScale
        // would be 1 and no child would change.
        updateViews(constraintLayout, converter, scale)
        converter.setScale(scale)
    }

    private fun updateViews(
        constraintLayout: ConstraintLayout,
        oldConverter: PixelsConverterHelper,
        scale: Float
    ) {
        val newConverter = PixelsConverterHelper(oldConverter)
        newConverter.setScale(scale)

        // Text size and padding are scaled by this ratio, while BarcodeView gets the absolute
        // scale; for example, an old scale of 1 and a new one of 0.5 turn a 20 px font into 10 px.
        val diffScale = scale / oldConverter.getScale()
        for (i in 0 until constraintLayout.childCount) {
            val view = constraintLayout.getChildAt(i)
            // Every child must carry ConstraintLayout.LayoutParams, otherwise this cast throws.
            val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams

            // изменение размера шрифта
            if (view is TextViewWrapper) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * diffScale)
            } else if (view is BarcodeView) {
                view.scale = scale
            }
            if (view is VerticalLineView) {
                layoutParams.width = VerticalLineView.getWidth(scale)
            } else {
                // пересчитаем ширину вью, если она была задана
                if (layoutParams.width > 0) {
                    layoutParams.width = newConverter.getPixelsFromMM(
                        oldConverter.getMMFromPixels(layoutParams.width).toFloat()
                    )
                }
            }
            if (view is HorizontalLineView) {
                layoutParams.height = HorizontalLineView.getHeight(scale)
            } else {
                // пересчитаем высоту вью, если она была задана
                if (layoutParams.height > 0) {
                    layoutParams.height = newConverter.getPixelsFromMM(
                        oldConverter.getMMFromPixels(layoutParams.height).toFloat()
                    )
                }
            }
            //изменим отступы
            view.setPadding(
                (view.paddingLeft * diffScale).toInt(),
                (view.paddingTop * diffScale).toInt(),
                (view.paddingRight * diffScale).toInt(),
                (view.paddingBottom * diffScale).toInt()
            )
            view.layoutParams = layoutParams
        }
    }
}
