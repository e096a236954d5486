/*
 * A panel with two spinners that edit a TextView's vertical and horizontal gravity, each offering
 * four choices. Both spinners index the same gravities array of horizontal constants. The vertical
 * value is made by shifting a horizontal constant left by 4 bits, since Android's vertical gravity
 * bits are the horizontal ones moved up one nibble (LEFT 0x03 becomes TOP 0x30). setView splits a
 * gravity into spinner selections, and getGravity joins the selections back into one value.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import ru.lorvabex.evotorhelpers.databinding.ViewGravitySettingsBinding

class GravitySettingsView : FrameLayout {

    private val binding = ViewGravitySettingsBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Index order must match getSpinnerGravities: 0 is left/top, 1 is right/bottom, 2 is center
     * and 3 is fill.
     */
    private val gravities = intArrayOf(left, right, center, fill)

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(context)
    }

    private fun init(context: Context) {
        setAdapter(context, binding.spinnerVertical, getSpinnerGravities("Верх", "Вниз"))
        setAdapter(context, binding.spinnerHorizontal, getSpinnerGravities("Слева", "Справа"))
    }

    private fun getSpinnerGravities(leftName: String, rightName: String): Array<String> {
        return arrayOf(
            leftName,
            rightName,
            "Центр",
            "Заполнить"
        )
    }

    private fun setAdapter(context: Context, spinner: Spinner, names: Array<String>) {
        val adapter = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, names)
        spinner.adapter = adapter
    }

    /**
     * For example, gravity 0x11 (CENTER) gives 1 on both axes, so both spinners select index 2.
     * Bits outside the two low nibbles, such as the relative flag in START, are dropped, so START
     * shows as left.
     */
    fun setView(view: TextView) {
        val gravity = view.gravity
        val vertical = getGravity(gravity, 4)
        val horizontal = getGravity(gravity, 0)
        binding.spinnerVertical.setSelection(getSelection(vertical))
        binding.spinnerHorizontal.setSelection(getSelection(horizontal))
    }

    fun getGravity(): Int {
        // Infix calls share one precedence and group left to right, so this is (vertical shl 4) or
        // horizontal. For example, indexes 1 and 2 give 0x50 or 0x01 = 0x51, which is
        // BOTTOM|CENTER_HORIZONTAL.
        return gravities[binding.spinnerVertical.selectedItemPosition] shl 4 or gravities[binding.spinnerHorizontal.selectedItemPosition]
    }

    private fun getSelection(gravity: Int): Int {
        // A value with no match, for example 0 for no gravity, gives -1 and is clamped to 0, so
        // the first entry is selected.
        return gravities.indexOfFirst { it == gravity }.coerceAtLeast(0)
    }

    // Extracts the 4-bit gravity value of one axis
    private fun getGravity(gravity: Int, shift: Int): Int = (gravity and (0xf shl shift)) shr shift

    companion object {
        private const val left = Gravity.LEFT
        private const val right = Gravity.RIGHT
        private const val center = Gravity.CENTER_HORIZONTAL
        private const val fill = Gravity.FILL_HORIZONTAL
    }
}
