/*
 * Shows one label field whose type picks its sample text and, for price-like types, whether cents
 * are printed. Every setText call stores the raw text in sourceText before setTextInternal renders
 * it, so toggling isPrintCents re-renders from that copy rather than from the displayed text. The
 * serialize and deserialize overrides add the cents flag to the base text properties.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.designer

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.data.LabelFieldType
import ru.lorvabex.helpers.FormatHelper

class TextViewField @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
): TextViewWrapper(context, attrs, defStyleAttr) {

	companion object {

		private const val PROPERTY_PRINT_CENTS = "fieldPrintCents"

		/**
		 * The type is assigned before the sample text, so setTextInternal filters that text under
		 * the final type. The when is an expression and must list every LabelFieldType, so any new
		 * value needs a branch here.
		 */
		@JvmStatic fun getSimpleInstance(context: Context, type: LabelFieldType, converter: PixelsConverterHelper): TextViewField {
			val result = TextViewField(context)
			result.textFieldType = type
			initSimpleInstance(result, when (type) {
				LabelFieldType.product_name -> context.getString(R.string.sample_name)
				LabelFieldType.price -> context.getString(R.string.sample_price)
				LabelFieldType.product_code -> context.getString(R.string.sample_code)
				LabelFieldType.barcode_number -> context.getString(R.string.sample_barcode)
				// Date and time samples come from the current clock, so they differ between calls.
				LabelFieldType.date -> DateFormat.getDateInstance(DateFormat.SHORT).format(Date())
				LabelFieldType.description -> "Состав: купаж лучших сортов цейлонского и индийского чёрного чая, с ароматом бергамота."
				LabelFieldType.measure -> "шт"
				LabelFieldType.price_old -> "99.99"
				LabelFieldType.total -> "69.99"
				LabelFieldType.quantity -> "1"
				LabelFieldType.time -> FormatHelper.FORMAT_TIME.format(Date())
                LabelFieldType.product_discount_absolute -> "30.00"
				LabelFieldType.product_discount_percent -> "30%"
				LabelFieldType.product_base_price -> "749.50"
			}, converter)
			return result
		}
    }

	var textFieldType: LabelFieldType = LabelFieldType.product_name
		private set

    var isPrintCents: Boolean = true
	    set(value) {
            field = value
            setTextInternal(sourceText, TextView.BufferType.NORMAL)
        }

    private var sourceText: String? = null

	override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        sourceText = text?.toString()
        setTextInternal(text, type)
    }

    private fun setTextInternal(text: CharSequence?, type: BufferType?) {
        // Only price, price_old, product_base_price and total are filtered. Every other type,
        // including both discount types, passes its text through unchanged.
        if (textFieldType !in setOf(LabelFieldType.price, LabelFieldType.price_old, LabelFieldType.product_base_price, LabelFieldType.total)) {
            super.setText(text, type)
            return
        }
        if (isPrintCents)
            super.setText(text?.toString(), type)
        else
            super.setText(text?.toString()?.trim()?.replace(Regex("[.,]\\d{2}$"), ""), type)
    }

	override fun toString(): String {
        return textFieldType.title
    }

	override fun serialize(converter: PixelsConverterHelper): Map<String, Any> =
		super.serialize(converter) + mapOf(
			PROPERTY_PRINT_CENTS to isPrintCents
		)

	override fun deserialize(data: Map<String, Any>, converter: PixelsConverterHelper) {
		// The base restores the text first, so the later isPrintCents assignment re-renders that
		// restored text through its setter.
		super.deserialize(data, converter)
		(data[PROPERTY_PRINT_CENTS] as? Boolean)?.let {
			isPrintCents = it
		}
	}
}
