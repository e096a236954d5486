/*
 * A settings panel for one size of a view along one axis, where the user chooses between
 * wrap-content, match-parent, free size (0) or a fixed number typed into a text field. The XML
 * attribute content_mode picks whether the captions say width or height. setContentSize turns a
 * size into the checked radio button, and getContentSize turns the checked button back into a
 * layout value.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.ViewContentSettingsBinding
import kotlin.math.roundToInt

class ContentView : FrameLayout {

    /**
     * Property initializers run before the secondary constructor bodies, so binding already exists
     * when init is called.
     */
    private val binding = ViewContentSettingsBinding.inflate(LayoutInflater.from(context), this, true)

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // The listener fires on uncheck as well as check, so the fixed-size field is enabled only
        // while its button is selected.
        binding.radioButtonFixedSize.setOnCheckedChangeListener { _: CompoundButton, b: Boolean ->
            binding.editTextContentFixedSize.isEnabled = b
        }
        // With no attrs, or no content_mode attribute, the panel falls back to WIDTH; any other
        // value gives the height captions.
        val contentMode: Int = if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.ContentView)
            val mode = a.getInt(R.styleable.ContentView_content_mode, WIDTH)
            // The TypedArray must be recycled after reading; mode is copied out first.
            a.recycle()
            mode
        } else {
            WIDTH
        }
        val titleName: String
        val freeSizeName: String
        val matchParentName: String
        if (contentMode == WIDTH) {
            titleName = "Ширина:"
            freeSizeName = "По доступной ширине"
            matchParentName = "По ширине этикетки"
        } else {
            titleName = "Высота:"
            freeSizeName = "По доступной высоте"
            matchParentName = "По высоте этикетки"
        }
        binding.textViewName.text = titleName
        binding.radioButtonFreeSize.text = freeSizeName
        binding.radioButtonMatchParent.text = matchParentName
    }

    /**
     * The field is reset to "0" first, so any non-fixed choice leaves 0 in it.
     */
    fun setContentSize(size: Float) {
        binding.editTextContentFixedSize.setText("0")
        // WRAP_CONTENT is -2 and MATCH_PARENT is -1. For example, -1.0f selects match-parent,
        // while -0.5f truncates to 0, falls to else and throws. 0.4f rounds to 0 and selects free
        // size, and 12.6f rounds to 13 and sets the field to "13".
        when (size.toInt()) {
            ViewGroup.LayoutParams.WRAP_CONTENT -> binding.radioButtonWrapContent.performClick()
            ViewGroup.LayoutParams.MATCH_PARENT -> binding.radioButtonMatchParent.performClick()
            else -> {
                if (size < 0) throw RuntimeException("contentSize must be > 0")
                val i = size.roundToInt()
                if (i == 0) {
                    binding.radioButtonFreeSize.performClick()
                } else {
                    // performClick checks the button, so its listener enables the field before the
                    // text is set.
                    binding.radioButtonFixedSize.performClick()
                    binding.editTextContentFixedSize.setText(i.toString())
                }
            }
        }
    }

    /**
     * Returns -2, -1, the typed value or 0. With no button checked, checkedRadioButtonId is -1, no
     * branch matches, and the method throws.
     */
    fun getContentSize(): Int {
        val checkedId = binding.radioGroupContent.checkedRadioButtonId
        return when (checkedId) {
            binding.radioButtonWrapContent.id -> ViewGroup.LayoutParams.WRAP_CONTENT
            binding.radioButtonMatchParent.id -> ViewGroup.LayoutParams.MATCH_PARENT
            binding.radioButtonFixedSize.id -> editTextResult
            binding.radioButtonFreeSize.id -> 0
            else -> throw RuntimeException("Not correct switch in getContentSize")
        }
    }

    /**
     * Null or empty text gives 0. Text that is not an integer makes toInt throw
     * NumberFormatException.
     */
    private val editTextResult: Int
        private get() = binding.editTextContentFixedSize.text?.run { if (isNotEmpty()) toString() else null }?.toInt() ?: 0

    companion object {
        /**
         * WIDTH is compared against the content_mode attribute value read in init.
         */
        private const val WIDTH = 0
    }
}
