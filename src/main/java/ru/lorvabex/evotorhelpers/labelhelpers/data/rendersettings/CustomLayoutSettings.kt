/*
 * Keeps a label layout as JSON text and rebuilds it as a ConstraintLayout through Gson, with
 * ConstraintLayoutTypeAdapter registered. setLayout writes the JSON and getLayout reads it back,
 * each building its Gson per call around the given context and converter. getLabelSampleBitmap
 * builds that layout and fits it to the size of a sample drawable, then renders it.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.TextPaint

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.labelhelpers.ConstraintLayoutHelper
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.typeadapters.ConstraintLayoutTypeAdapter

class CustomLayoutSettings {
    /**
     * Only setLayout replaces this text, and getLayout parses whatever it holds.
     */
    var constraintLayoutJson: String = "[]"

    fun getLayout(context: Context, commonSettings: CommonLayoutSettings): ConstraintLayout {
        // Parsing uses the converter without set scale, while the sample bitmap later updates the
        // layout with pixelsConverterInstance.
        val gson = getGsonWithConstraintLayoutAdapter(context, commonSettings.pixelsConverterHelper)
        val layout = gson.fromJson(constraintLayoutJson, ConstraintLayout::class.java)
        // The size and padding are applied after parsing, so they always come from commonSettings:
        // label width and height in pixels, with the margins as padding.
        layout.layoutParams = ConstraintLayout.LayoutParams(
                commonSettings.pixelsConverterHelper.getPixelsFromMM(commonSettings.width),
                commonSettings.pixelsConverterHelper.getPixelsFromMM(commonSettings.height))
        layout.setPadding(
                commonSettings.marginLeftPixels,
                commonSettings.marginTopPixels,
                commonSettings.marginRightPixels,
                commonSettings.marginBottomPixels
        )
        return layout
    }

    fun setLayout(context: Context, constraintLayout: ConstraintLayout, converter: PixelsConverterHelper) {
        val gson = getGsonWithConstraintLayoutAdapter(context, converter)
        constraintLayoutJson = gson.toJson(constraintLayout)
    }

    private fun getGsonWithConstraintLayoutAdapter(context: Context, converter: PixelsConverterHelper): Gson {
        return GsonBuilder()
                .registerTypeAdapter(
                        ConstraintLayout::class.java,
                        ConstraintLayoutTypeAdapter(context, converter)
                )
                .create()
    }

    fun getLabelSampleBitmap(context: Context, commonSettings: CommonLayoutSettings): Bitmap? {
        // Only the drawable's minimum width and height are used, as the target size; null is
        // returned if the resource cannot be loaded.
        val bitmap = ResourcesCompat.getDrawable(context.resources, R.drawable.img_price, null) ?: return null
        val bitmapWidth = bitmap.minimumWidth
        val bitmapHeight = bitmap.minimumHeight
        val layout = getLayout(context, commonSettings)
        ConstraintLayoutHelper.updateConstraintLayout(
            commonSettings,
            layout,
            commonSettings.pixelsConverterInstance,
            bitmapWidth.toFloat(),
            bitmapHeight.toFloat()
        )

        var img = ConstraintLayoutHelper.getBitmap(layout)
        // For a 400x300 target and a 380x300 render, the offsets are (400 - 380) / 2 = 10 and 0. A
        // larger render gets negative offsets and is clipped evenly on both sides.
        if (img.width != bitmapWidth || img.height != bitmapHeight) {
            // RGB_565 has no alpha channel, so the white fill is the visible background around the
            // centred image.
            val outBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565)
            val canvas = Canvas(outBitmap)
            canvas.drawColor(Color.WHITE)
            val xPos = (bitmapWidth - img.width) / 2
            val yPos = (bitmapHeight - img.height) / 2

            val paint = TextPaint()
            paint.strokeWidth = 1F
            canvas.drawBitmap(img, xPos.toFloat(), yPos.toFloat(), paint)
            img = outBitmap
        }
        return img
    }

}
