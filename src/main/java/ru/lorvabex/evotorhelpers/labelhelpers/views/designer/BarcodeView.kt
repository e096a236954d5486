/*
 * An image view for the label designer that draws a barcode bitmap which it regenerates on every
 * measure pass. The factory sets scale and a default height in pixels, onMeasure turns the measure
 * specs into unscaled sizes through getSize, asks LabelBarcodeHelper for a bitmap of that size and
 * scales the result back up by scale. Only CENTER scaling is allowed, so the bitmap is shown at
 * exactly the size produced here. Serialization stores just the barcode format; the barcode text
 * and the scale are not written.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.designer

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.zxing.BarcodeFormat

import kotlin.math.min

import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.labelhelpers.LabelBarcodeHelper
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.views.settings.BarcodeSettingsView
import ru.lorvabex.evotorhelpers.labelhelpers.views.settings.SettingsView
import ru.lorvabex.helpers.IBarcodeHelper

class BarcodeView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), IDesignerView {
    companion object {
        private const val PROP_BARCODE_FORMAT = "barcodeFormat"

        private const val HEIGHT_DEFAULT_MM: Int = 5

        /**
         * Uses the sample barcode string resource as the content.
         */
        fun getSimpleInstance(context: Context, converter: PixelsConverterHelper): BarcodeView {
            return getSimpleInstance(context, converter, context.getString(R.string.sample_barcode))
        }

        /**
         * Width is MATCH_CONSTRAINT, so the constraints decide it, and height wraps; heightDefault
         * comes from the 5 mm constant through the converter.
         */
        fun getSimpleInstance(context: Context, converter: PixelsConverterHelper, barcode: String?): BarcodeView {
            return BarcodeView(context).apply {
                layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                scale = converter.getScale()
                heightDefault = converter.getPixelsFromMM(HEIGHT_DEFAULT_MM.toFloat(), 1.0f)
                id = View.generateViewId()
                this.barcode = barcode
                // Set last; setScaleType below accepts only CENTER.
                scaleType = ScaleType.CENTER
            }
        }
    }

    var barcode: String? = null
    var barcodeFormat: BarcodeFormat? = null

    private var heightDefault: Int = 0
    var scale: Float = 1.0f

    override val settingsView: SettingsView
        get() = BarcodeSettingsView(context)

    /**
     * Throws for any other type, so the bitmap, already scaled in onMeasure, is never stretched
     * again by the view.
     */
    override fun setScaleType(scaleType: ScaleType) {
        if (scaleType != ScaleType.CENTER)
            throw RuntimeException("ScaleType must be only CENTER")
        super.setScaleType(scaleType)
    }

    /**
     * The bitmap is set before super.onMeasure so the measurement sees the new drawable; a null
     * from the generator clears the image.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int = getSize(widthMeasureSpec, -1, layoutParams.width)
        val height: Int = getSize(heightMeasureSpec, heightDefault, heightDefault)
        val bitmap = LabelBarcodeHelper.generateBarcode(barcode, width, height, barcodeFormat, IBarcodeHelper.BarcodeWidthMode.EXTRA)?.let {
            val scaled = if (scale != 1.0f) {
                // Filtering is off, so pixels are copied without smoothing. For example, scale 1.5
                // turns a 200 by 40 bitmap into 300 by 60.
                Bitmap.createScaledBitmap(it, (it.width * scale).toInt(), (it.height * scale).toInt(), false)
            } else {
                null
            }
            scaled ?: it
        }
        setImageBitmap(bitmap)

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }


    /**
     * Divides the spec size by scale, so with scale 1.5 an EXACTLY spec of 300 px gives 200.
     * AT_MOST takes the smaller of that and wrapSize, and UNSPECIFIED returns fixedSize. For
     * height, heightDefault serves as both, and for width wrapSize is -1 and fixedSize is the
     * layout width.
     */
    private fun getSize(measureSpec: Int, wrapSize: Int, fixedSize: Int): Int {
        val size = (MeasureSpec.getSize(measureSpec) / scale).toInt()
        return when (MeasureSpec.getMode(measureSpec)) {
            MeasureSpec.AT_MOST -> min(size, wrapSize)
            MeasureSpec.EXACTLY -> size
            else -> fixedSize
        }
    }

    override fun toString(): String {
        return context.getString(R.string.text_barcode)
    }

    /**
     * Returns an empty map when no format is set.
     */
    override fun serialize(converter: PixelsConverterHelper): Map<String, Any> {
        return barcodeFormat?.let {
            mapOf(PROP_BARCODE_FORMAT to it.name)
        } ?: mapOf()
    }

    /**
     * A missing key or a non-String value leaves the format null; a string that names no
     * BarcodeFormat makes valueOf throw.
     */
    override fun deserialize(data: Map<String, Any>, converter: PixelsConverterHelper) {
        barcodeFormat = (data[PROP_BARCODE_FORMAT] as? String)?.let { BarcodeFormat.valueOf(it) }
    }
}
