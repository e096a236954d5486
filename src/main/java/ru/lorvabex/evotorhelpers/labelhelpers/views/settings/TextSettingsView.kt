/*
 * Binds a settings panel to a designer text view. init reads the view's font size, gravity,
 * typeface and strike-through flag into the inflated binding, and save writes the edited values
 * back, so init must run before save. Which sections are shown depends on the view's kind. A
 * TextViewField gets the cents switch. A TextViewUserInputField gets the custom-field type and
 * title. Any other view gets free text with quick-insert buttons. The visibility set in init also
 * decides whether save copies the free text back to the view.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.settings

import android.content.Context
import android.graphics.Paint
import android.text.Editable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.core.view.isVisible
import java.util.UUID
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.ViewTextSettingsBinding
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewField
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewUserInputField
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewWrapper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.UserFieldConfiguration
import ru.lorvabex.helpers.cleanText

class TextSettingsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SettingsView(context, attrs, defStyleAttr) {

    /**
     * Set in init; save uses it to turn the entered font size back into pixels, so calling save
     * before init throws.
     */
    private lateinit var converter: PixelsConverterHelper

    private var isExtendedMode = false

    /**
     * The typeface radio buttons are shown only in extended mode; isExtendedMode reports the
     * stored flag.
     */
    override fun setExtendedMode(state: Boolean) {
        isExtendedMode = state
        findViewById<View>(R.id.radioButtonTypeFaceSansSerif).visibility = if (!state) View.GONE else View.VISIBLE
        findViewById<View>(R.id.radioButtonTypeFaceSerif).visibility = if (state) View.VISIBLE else View.GONE
    }

    private lateinit var textView: TextViewWrapper
    /**
     * Inflated into this view at construction, so every child widget exists before init runs.
     */
    private val binding: ViewTextSettingsBinding = ViewTextSettingsBinding.inflate(LayoutInflater.from(context), this, true)

    override fun init(view: View, converter: PixelsConverterHelper) {
        textView = view as TextViewWrapper
        this.converter = converter
        // The size shown to the user is converted from the view's pixel size; save applies the
        // reverse conversion.
        val textSize = converter.getFontSizeFromPixels(textView.textSize)
        binding.editTextFontSize.setText(textSize.toString())
        binding.gravitySettings.setView(textView)
        binding.radioGroupTextViewTypeFace.typeface = textView.typeface
        // The switch is on only when the strike-through bit is set in the view's paint flags.
        binding.switchStrikethru.isChecked = textView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0
        // Field views show field settings and hide free text and quick input; other views get the
        // opposite. A user-input field overrides all of these below.
        binding.textFieldSettings.visibility = if (textView is TextViewField) View.VISIBLE else View.GONE
        binding.layoutTextValue.visibility = if (textView is TextViewField) View.GONE else View.VISIBLE
        binding.layoutFastInput.visibility = if (textView is TextViewField) View.GONE else View.VISIBLE
        // Each quick-input button inserts its own tag string into the text value at the cursor.
        binding.btnRub.setOnClickListener { insertAfterCursor(it.tag.toString(), binding.editTextTextValue) }
        binding.btnSymbol.setOnClickListener { insertAfterCursor(it.tag.toString(), binding.editTextTextValue) }

        if (view is TextViewField) {
            binding.switchRemoveCents.isChecked = !view.isPrintCents
        } else {
            binding.editTextTextValue.setText(textView.text)
        }

        if (view is TextViewField) {
            binding.switchRemoveCents.isChecked = !view.isPrintCents
        } else if (view is TextViewUserInputField) {
            binding.layoutTextValue.visibility = View.GONE
            binding.layoutFastInput.visibility = View.GONE
            binding.switchRemoveCents.visibility = View.GONE
            binding.textFieldSettings.visibility = View.GONE
            binding.layoutCustomField.visibility = View.VISIBLE
            binding.typeCustomField.visibility = View.VISIBLE

            val checkedId = when (view.userFieldConfiguration?.type) {
                UserFieldConfiguration.Type.TEXT -> R.id.radioTypeText
                UserFieldConfiguration.Type.DATE -> R.id.radioTypeDate
                UserFieldConfiguration.Type.TIME -> R.id.radioTypeTime
                null -> R.id.radioTypeText
            }
            binding.radioGroupCustomFieldType.check(checkedId)

            binding.editCustomFieldTitle.setText(view.userFieldConfiguration?.title)
        } else {
            binding.editTextTextValue.setText(textView.text)
        }
    }

    /**
     * Copies the panel state back onto the view; textView and converter must already be set by
     * init.
     */
    override fun save() {
        // If the font-size field is empty or not an integer, newSize keeps the current text size.
        var newSize = textView.textSize
        try {
            val fontSize = binding.editTextFontSize.text.toString().toInt()
            newSize = converter.getPixelsFromFontSize(fontSize)
        } catch (e: NumberFormatException) {
            // ignore
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize)
        // Text is copied only while the free-text section is visible, so field and user-input
        // views are not overwritten here.
        if (binding.layoutTextValue.isVisible) {
            textView.text = binding.editTextTextValue.text
        }
        textView.typeface = binding.radioGroupTextViewTypeFace.typeface
        textView.gravity = binding.gravitySettings.getGravity()
        // Only the strike-through bit is toggled; all other paint flags are kept.
        if (binding.switchStrikethru.isChecked) {
            textView.paintFlags = textView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            textView.paintFlags = textView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        (textView as? TextViewField)?.apply {
            isPrintCents = !binding.switchRemoveCents.isChecked
        }
        (textView as? TextViewUserInputField)?.apply {
            // An existing uuid is kept so the field keeps its identity across edits; a random one
            // is made only when there was no configuration yet.
            val uuid = userFieldConfiguration?.uuid ?: UUID.randomUUID().toString()
            val type =
                when (binding.radioGroupCustomFieldType.checkedRadioButtonId) {
                    R.id.radioTypeText -> UserFieldConfiguration.Type.TEXT
                    R.id.radioTypeDate -> UserFieldConfiguration.Type.DATE
                    R.id.radioTypeTime -> UserFieldConfiguration.Type.TIME
                    else -> UserFieldConfiguration.Type.TEXT
                }
            val title = binding.editCustomFieldTitle.cleanText

            userFieldConfiguration = UserFieldConfiguration(
                uuid = uuid,
                title = title,
                type = type
            )
            // A user-input field displays its title as its text.
            textView.text = title
        }
    }

    /**
     * If the field holds exactly SIMPLE_VIEW_DEFAULT_TEXT, it is replaced whole. Otherwise a
     * selection in either direction is replaced, or the text is inserted at the caret. For
     * example, a selection from 5 back to 2 becomes 2..5 and is replaced.
     */
    private fun insertAfterCursor(text: String, editText: EditText) {
        val editable: Editable = editText.text
        if (editable.toString() == SIMPLE_VIEW_DEFAULT_TEXT) {
            editText.setText(text)
        } else {
            val selectionStart = minOf(editText.selectionStart, editText.selectionEnd)
            val selectionEnd = maxOf(editText.selectionStart, editText.selectionEnd)
            if (selectionStart != selectionEnd) {
                editable.replace(selectionStart, selectionEnd, text)
            } else {
                editable.insert(selectionStart, text)
            }
        }
    }

    override fun isExtendedMode() = isExtendedMode

    companion object {
        /**
         * insertAfterCursor compares the text against this value to decide whether to replace the
         * whole text.
         */
        const val SIMPLE_VIEW_DEFAULT_TEXT = "Текст"
    }
}
