/*
 * A RadioGroup that inflates five radio buttons and pairs each with one of the platform's standard
 * Typeface constants, exposing the current choice as the typeface property. The map is filled
 * during construction, init then attaches a listener to every button in it, and checkedByView
 * keeps track of the last checked button so the previous one is unchecked. Setting typeface clicks
 * the matching button, so a programmatic choice goes through the same listener path as a tap.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views

import android.content.Context
import android.graphics.Typeface
import android.util.ArrayMap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.RadioGroup

import ru.lorvabex.evotorhelpers.databinding.ViewTextViewTypeFaceRadioGroupBinding

// RadioGroup для настройки TypeFace
class RadioGroupTextViewTypeface : RadioGroup {
    /**
     * Inflated with attachToParent true, so the buttons become children of this group; property
     * initializers run before the constructor bodies, so the map is already filled when init walks
     * it.
     */
    private val binding = ViewTextViewTypeFaceRadioGroupBinding.inflate(LayoutInflater.from(context), this, true)
    private var checkedRadioButton: RadioButton? = null
    private val map = ArrayMap<RadioButton, Typeface>().apply {
        this[binding.radioButtonTypeFaceDefault] = Typeface.DEFAULT
        this[binding.radioButtonTypeFaceBold] = Typeface.DEFAULT_BOLD
        this[binding.radioButtonTypeFaceMonoSpace] = Typeface.MONOSPACE
        this[binding.radioButtonTypeFaceSansSerif] = Typeface.SANS_SERIF
        this[binding.radioButtonTypeFaceSerif] = Typeface.SERIF
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        // при нажатии ставим флаг и снимаем его с предыдущей кнопки
        for (button in map.keys) {
            button.setOnCheckedChangeListener { _, _ -> checkedByView(button) }
        }
    }

    /**
     * Checks the new button first, then clears the remembered one and replaces it, so
     * checkedRadioButton always names the last button passed in.
     */
    private fun checkedByView(radioButton: RadioButton) {
        radioButton.isChecked = true
        checkedRadioButton?.isChecked = false
        checkedRadioButton = radioButton
    }

    /**
     * Reads DEFAULT until a button has been checked, because checkedRadioButton starts as null.
     */
    var typeface: Typeface
        get() = checkedRadioButton?.let { map[it] } ?: Typeface.DEFAULT
        set(value) {
            // при установке значения нажимаем на соответствующую кнопку
            for (button in map.keys) {
                // Compares by reference, so only one of the five mapped constants selects a
                // button; any other Typeface clicks nothing and leaves the selection as it was.
                if (map[button] === value) {
                    button.performClick()
                }
            }
        }
}
