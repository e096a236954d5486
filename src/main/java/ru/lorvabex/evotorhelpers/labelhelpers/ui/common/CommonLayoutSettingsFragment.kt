/*
 * Edits a label's size and margins through a size spinner and six integer text fields, backed by a
 * settings object held in an activity-scoped view model. When the view is created, the spinner is
 * wired up and updateView copies the stored settings into the fields. Choosing a preset size fills
 * in the width and height fields and locks them. When the view is destroyed, saveSettings parses
 * the fields back into the stored settings.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.FragmentCommonLayoutSettingsBinding
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CommonLayoutSettings

class CommonLayoutSettingsFragment : Fragment(), AdapterView.OnItemSelectedListener {

    private var _binding: FragmentCommonLayoutSettingsBinding? = null
    /**
     * Non-null from onCreateView until onDestroy clears it, so public methods check _binding
     * before using it.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the host activity, so every fragment of that activity sees the same settings
     * object.
     */
    private val viewModel: CommonSettingsViewModel by activityViewModels()
    private val commonSettings get() = viewModel.commonSettings

    private val labelSizeAdapter by lazy {
        ArrayAdapter.createFromResource(requireContext(), R.array.labelSize, R.layout.simple_spinner_item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCommonLayoutSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.spinnerSize.adapter = labelSizeAdapter
        binding.spinnerSize.onItemSelectedListener = this
        binding.spinnerSize.isEnabled = viewModel.isLabelSizeEnabled
        binding.editTextHeight.isEnabled = viewModel.isLabelSizeEnabled
        binding.editTextWidth.isEnabled = viewModel.isLabelSizeEnabled
        updateView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        saveSettings()
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    fun updateView() {
        if (_binding == null)
            return

        commonSettings.run {
            // Matches a preset entry such as "58 x 40" for width 58 and height 40; if none
            // matches, falls back to the "Другой" entry, then to the first entry.
            var positionIndex = labelSizeAdapter.getPosition("$width x $height")
            if (positionIndex < 0)
                positionIndex = labelSizeAdapter.getPosition("Другой")
            if (positionIndex < 0)
                positionIndex = 0
            // Selecting a preset can fire onItemSelected, which writes the preset's same width and
            // height back into the fields and disables them.
            binding.spinnerSize.setSelection(positionIndex)

            binding.editTextWidth.setText("$width")
            binding.editTextHeight.setText("$height")

            binding.editTextTop.setText("$marginTop")
            binding.editTextRight.setText("$marginRight")
            binding.editTextBottom.setText("$marginBottom")
            binding.editTextLeft.setText("$marginLeft")
        }
    }

    /**
     * Returns false without a view or on the first non-integer field; fields parsed before that
     * one stay stored.
     */
    fun saveSettings(): Boolean {
        if (_binding == null)
            return false

        return try {
            commonSettings.apply {
                width = binding.editTextWidth.getInt()
                height = binding.editTextHeight.getInt()

                marginTop = binding.editTextTop.getInt()
                marginRight = binding.editTextRight.getInt()
                marginBottom = binding.editTextBottom.getInt()
                marginLeft = binding.editTextLeft.getInt()
            }
            true
        } catch (e: NumberFormatException) {
            false
        }
    }

    /**
     * Clears any earlier error; on a parse failure it shows an error, selects the text and
     * rethrows so saveSettings stops.
     */
    private fun EditText.getInt(): Int {
        error = null
        return try {
            text.toString().toInt()
        } catch (e: NumberFormatException) {
            error = "Некорректное значение"
            selectAll()
            throw e
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val array = resources.getStringArray(R.array.labelSize)
        // "58 x 40" becomes ["58", "40"]; an entry without an x yields one part, leaving the
        // fields editable and unchanged.
        val sizeParts = array[position].replace(" ", "").split("x").dropLastWhile { it.isEmpty() }
        binding.editTextWidth.isEnabled = sizeParts.size != 2 && viewModel.isLabelSizeEnabled
        binding.editTextHeight.isEnabled = sizeParts.size != 2 && viewModel.isLabelSizeEnabled
        if (sizeParts.size == 2) {
            binding.editTextWidth.setText(sizeParts[0])
            binding.editTextHeight.setText(sizeParts[1])
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    companion object {
        @JvmStatic
        fun newInstance() = CommonLayoutSettingsFragment()
    }
}
