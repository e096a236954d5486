/*
 * Base text element of the label designer, which turns its size, gravity, typeface, strike-through
 * flag and text into a map and back. Sizes pass through PixelsConverterHelper in both directions,
 * and typefaces are stored by name through typefaceMap. initSimpleInstance applies the shared
 * defaults used by the factories here and in subclasses.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.designer

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_PX
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.views.settings.SettingsView
import ru.lorvabex.evotorhelpers.labelhelpers.views.settings.TextSettingsView

open class TextViewWrapper @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
): AppCompatTextView(context, attrs, defStyleAttr), IDesignerView {

	companion object {

		fun getSimpleInstance(context: Context, converter: PixelsConverterHelper): TextViewWrapper = getSimpleInstance(context, "", converter)

		fun getSimpleInstance(context: Context, text: String, converter: PixelsConverterHelper): TextViewWrapper {
			val result = TextViewWrapper(context)
			initSimpleInstance(result, text, converter)
			return result
        }

		@JvmStatic
        protected fun initSimpleInstance(result: TextViewWrapper, text: String, converter: PixelsConverterHelper) {
			result.text = text
			// A width of 0 lets ConstraintLayout stretch the view between its constraints, while
			// the height follows the text.
			result.layoutParams = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT)
			result.typeface = Typeface.DEFAULT
			// A generated id gives each new view a distinct id, which ConstraintLayout uses to
			// refer to it.
			result.id = generateViewId()
			result.textAlignment = TEXT_ALIGNMENT_GRAVITY
			result.setTextColor(Color.BLACK)
			// Font size 14 is converted to pixels, so the size is set in raw pixel units.
			result.setTextSize(COMPLEX_UNIT_PX, converter.getPixelsFromFontSize(14))
		}

        /**
         * Only these five typefaces have names. Any other typeface is saved under the default
         * name.
         */
        private val typefaceMap = mapOf(
			Typeface.DEFAULT_BOLD to "default_bold",
			Typeface.MONOSPACE to "monospace",
			Typeface.SANS_SERIF to "sans_serif",
			Typeface.SERIF to "serif",
			Typeface.DEFAULT to "default"
		)

        private const val PROPERTY_TEXT_VALUE = "textValue"
        private const val PROPERTY_TYPE_FACE = "typeFace"
        private const val PROPERTY_TEXT_SIZE = "textSize"
        private const val PROPERTY_STRIKE_THRU = "is_strike_thru"
        private const val PROPERTY_GRAVITY = "gravity"
    }

	override val settingsView: SettingsView
		get() = TextSettingsView(context)

    override fun toString(): String {
        return "Текст" + text.takeIf { it.isNullOrBlank().not() }?.let { ": $it" }.orEmpty()
    }

	override fun serialize(converter: PixelsConverterHelper): Map<String, Any> = mapOf(
			PROPERTY_TEXT_SIZE to converter.getFontSizeFromPixels(textSize),
			PROPERTY_GRAVITY to gravity,
			PROPERTY_TYPE_FACE to typefaceMap.getOrElse(typeface) {typefaceMap.getValue(Typeface.DEFAULT)},
			PROPERTY_STRIKE_THRU to ((paintFlags and Paint.STRIKE_THRU_TEXT_FLAG) != 0),
			PROPERTY_TEXT_VALUE to text.toString()
	)

	override fun deserialize(data: Map<String, Any>, converter: PixelsConverterHelper) {
        (data[PROPERTY_TEXT_SIZE] as? Float)?.let {
            setTextSize(COMPLEX_UNIT_PX, converter.getPixelsFromFontSize(it.toInt()))
        }
        (data[PROPERTY_GRAVITY] as? Float)?.let {
            gravity = it.toInt()
        }
        (data[PROPERTY_TYPE_FACE] as? String)?.let {
            // first throws NoSuchElementException if the stored name is not one of the map's
            // names.
            val faceEntry = typefaceMap.entries.first { entry ->
				entry.value == it
			}
            typeface = faceEntry.key
        }
        (data[PROPERTY_STRIKE_THRU] as? Boolean)?.let {
            // Sets or clears only the strike-through bit and keeps the other paint flags.
            paintFlags =
                if (it)
                    paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                else
                    paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        (data[PROPERTY_TEXT_VALUE] as? String)?.let {
            // Assigning text goes through setText, which subclasses override to record and filter
            // it.
            text = it
        }
    }
}
