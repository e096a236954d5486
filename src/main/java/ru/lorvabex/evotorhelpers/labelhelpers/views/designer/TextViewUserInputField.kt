/*
 * Shows a free text field tied to an optional UserFieldConfiguration. The factory labels the field
 * with the configuration's title. serialize appends the configuration's id, type name and title to
 * the base map, and deserialize rebuilds the configuration from those three keys after the base
 * restores the text.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.designer

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper

class TextViewUserInputField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextViewWrapper(context, attrs, defStyleAttr) {

    companion object {

        private const val PROPERTY_USER_FIELD_ID = "PROPERTY_USER_FIELD_ID"
        private const val PROPERTY_USER_FIELD_TYPE = "PROPERTY_USER_FIELD_TYPE"
        private const val PROPERTY_USER_FIELD_TITLE = "PROPERTY_USER_FIELD_TITLE"

		@JvmStatic
		fun getSimpleInstance(
				context: Context,
                converter: PixelsConverterHelper,
                userFieldConfiguration: UserFieldConfiguration? = null
        ): TextViewUserInputField {
            val result = TextViewUserInputField(context)
            result.userFieldConfiguration = userFieldConfiguration
            // Without a configuration, the sample text falls back to a fixed literal.
            initSimpleInstance(result, userFieldConfiguration?.title ?: "поле", converter)
            return result
        }
    }

    private var sourceText: String? = null
    var userFieldConfiguration: UserFieldConfiguration? = null

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        sourceText = text?.toString()
        setTextInternal(text, type)
    }

    private fun setTextInternal(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
    }

    override fun toString(): String {
        // Empty or blank text yields a fixed fallback label instead of the text.
        return getText().takeIf { it.isNullOrBlank().not() }?.toString() ?: "Поле"
    }

    override fun serialize(converter: PixelsConverterHelper): Map<String, Any> {
        val addition: MutableMap<String, Any> = mutableMapOf()
        // Without a configuration, none of the three keys is written.
        userFieldConfiguration?.let {
            addition[PROPERTY_USER_FIELD_ID] = it.uuid
            addition[PROPERTY_USER_FIELD_TYPE] = it.type.name
            addition[PROPERTY_USER_FIELD_TITLE] = it.title
        }
        return super.serialize(converter) + addition
    }

    override fun deserialize(data: Map<String, Any>, converter: PixelsConverterHelper) {
        super.deserialize(data, converter)

        val uuid = data[PROPERTY_USER_FIELD_ID] as? String
        val type = (data[PROPERTY_USER_FIELD_TYPE] as? String)?.let {
            // valueOf throws IllegalArgumentException when the stored name matches none of TIME,
            // TEXT or DATE.
            UserFieldConfiguration.Type.valueOf(it)
        }
        val title = data[PROPERTY_USER_FIELD_TITLE] as? String
        // A configuration is rebuilt only when all three values are present as strings. Otherwise
        // the current one is kept.
        if (uuid != null && type != null && title != null) {
            userFieldConfiguration = UserFieldConfiguration(uuid, title, type)
        }
    }
}
