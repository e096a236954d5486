/*
 * Edits a FixedLayoutSettings object held by an activity-scoped view model. updateView copies its
 * fields into checkboxes, text fields, the radio group and the 2D barcode spinner, and
 * saveSettings reads them back with validation. The checkbox and radio listeners only change
 * visibility, enabled state, hints and the sample image, and write nothing to the settings.
 * Settings are saved when the view is destroyed, while the binding is still set, because the
 * binding is cleared later in onDestroy.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.fixed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.zxing.BarcodeFormat
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.FragmentFixedLayoutSettingsBinding
import ru.lorvabex.evotorhelpers.labelhelpers.LabelBarcodeHelper
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.FixedLayoutSettings
import ru.lorvabex.helpers.textOrNull

class FixedLayoutSettingsFragment :
	Fragment(),
	CompoundButton.OnCheckedChangeListener,
	RadioGroup.OnCheckedChangeListener
{
	// Set in onCreateView and cleared in onDestroy; updateView and saveSettings check it for null
	// before touching any view.
	private var _binding: FragmentFixedLayoutSettingsBinding? = null
	// Throws if read while _binding is null, so code that may run outside the view lifecycle must
	// use the null-guarded methods.
	private val binding get() = _binding!!

	private val viewModel: FixedSettingsViewModel by activityViewModels()

	// Read through the view model on every access, so assigning a new object to
	// viewModel.fixedSettings is picked up by the next update or save.
	private val fixedSettings get() = viewModel.fixedSettings

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		_binding = FragmentFixedLayoutSettingsBinding.inflate(inflater, container, false)

		return binding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		binding.checkBoxBarcodeReadable.setOnCheckedChangeListener(this)
		binding.checkBoxPrintStore.setOnCheckedChangeListener(this)
		binding.checkBoxPrintFooter.setOnCheckedChangeListener(this)
		binding.checkBoxPrintBarcode.setOnCheckedChangeListener(this)
		binding.radioGroupType.setOnCheckedChangeListener(this)

		// Runs after the listeners are attached, so checkbox changes made by updateView also
		// adjust the dependent views.
		updateView()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Runs after super returns but before onDestroy clears _binding, so the views can still be
		// read here.
		saveSettings()
	}

	override fun onDestroy() {
		super.onDestroy()
		_binding = null
	}

	// Pushes every stored value into the views, and does nothing when no view exists.
	fun updateView() {
		if (_binding == null) return
		with(binding) {
			when (fixedSettings.type) {
				FixedLayoutSettings.Type.label -> {
					radioGroupType.check(R.id.radioLabel)
					// The hint set for each type matches the one set by the radio group listener.
					editTextPriceSize.hint = "18"
				}
				FixedLayoutSettings.Type.price -> {
					radioGroupType.check(R.id.radioPrice)
					editTextPriceSize.hint = "48"
				}
			}

			checkBoxPrintStore.isChecked = fixedSettings.printStoreName
			checkBoxPrintDate.isChecked = fixedSettings.printDate
			editTextStoreName.setText(fixedSettings.storeName)
			checkBoxPrintFooter.isChecked = fixedSettings.printFooter
			editTextFooter.setText(fixedSettings.footerText)
			checkBoxNoPrintPenny.isChecked = fixedSettings.noPrintPenny
			checkBoxPrintRubSymbol.isChecked = fixedSettings.printRubleSymbol
			editTextBarcodeHeight.setText(fixedSettings.barcodeHeight.toString())
			checkBoxBarcodeReadable.isChecked = fixedSettings.printBarcodeText
			checkBoxPrintCode.isChecked = fixedSettings.printCode
			checkBoxPrintPrice.isChecked = fixedSettings.printPrice
			checkBoxPrintPrice.setOnCheckedChangeListener(this@FixedLayoutSettingsFragment)
			checkPrintDescription.isChecked = fixedSettings.printDescription
			checkPrintMeasureName.isChecked = fixedSettings.printMeasureName

			// The listener is attached before isChecked is assigned so that a state change here
			// hides the size field and writes 0 into it. A stored size of 0 or less means
			// automatic: nameFontSize 0 checks the box, the field holds "0", and saveSettings
			// stores 0 again.
			checkBoxNameSizeAuto.setOnCheckedChangeListener(this@FixedLayoutSettingsFragment)
			checkBoxNameSizeAuto.isChecked = fixedSettings.nameFontSize <= 0
			editTextNameSize.setText(fixedSettings.nameFontSize.toString())
			checkBoxPriceSizeAuto.setOnCheckedChangeListener(this@FixedLayoutSettingsFragment)
			checkBoxPriceSizeAuto.isChecked = fixedSettings.priceFontSize <= 0
			editTextPriceSize.setText(fixedSettings.priceFontSize.toString())
			// The price size controls follow the print price box, as in the checkBoxPrintPrice
			// branch of onCheckedChanged.
			checkBoxPriceSizeAuto.isEnabled = checkBoxPrintPrice.isChecked
			editTextPriceSize.isEnabled = checkBoxPrintPrice.isChecked
			checkBoxNoPrintPenny.visibility = if (!checkBoxPrintPrice.isChecked) View.GONE else View.VISIBLE
			checkBoxPrintRubSymbol.visibility = if (!checkBoxPrintPrice.isChecked) View.GONE else View.VISIBLE

			checkBoxPrintBarcode.isChecked = fixedSettings.printBarcode
			layoutBarcode.visibility = if (checkBoxPrintBarcode.isChecked) View.VISIBLE else View.GONE
			spinnerBarcodePreferable2D.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, LabelBarcodeHelper.BARCODES_2D.toTypedArray())
			checkBarcodeAllow2D.setOnCheckedChangeListener { _, isChecked ->
				spinnerBarcodePreferable2D.visibility = if (isChecked) View.VISIBLE else View.GONE
			}
			checkBarcodeAllow2D.isChecked = fixedSettings.barcodeAllow2D
			// indexOf gives -1 when the stored format is not in BARCODES_2D, and that falls back
			// to the first entry.
			spinnerBarcodePreferable2D.setSelection(LabelBarcodeHelper.BARCODES_2D.indexOf(fixedSettings.barcodePreferable2D).let { if (it > -1) it else 0 })
			checkBarcodeWidthAuto.setOnCheckedChangeListener { _, isChecked ->
				editBarcodeWidth.visibility = if (isChecked) View.GONE else View.VISIBLE
			}
			// Only a width of exactly 0 counts as automatic, which is how saveSettings stores it.
			checkBarcodeWidthAuto.isChecked = fixedSettings.barcodeWidth == 0f
			editBarcodeWidth.setText(fixedSettings.barcodeWidth.toString())
		}
	}

	// Copies view values into fixedSettings. It returns true only when the barcode height, name
	// size and price size all parse. On failure the bad field shows an error, and the fields
	// assigned before it stay written.
	fun saveSettings(): Boolean {
		if (_binding == null) return false
		with(fixedSettings) {
			printStoreName = binding.checkBoxPrintStore.isChecked
			printDate = binding.checkBoxPrintDate.isChecked
			storeName = binding.editTextStoreName.text.toString()

			printBarcode = binding.checkBoxPrintBarcode.isChecked
			printBarcodeText = binding.checkBoxBarcodeReadable.isChecked

			printPrice = binding.checkBoxPrintPrice.isChecked
			// When no radio button is checked, the id is -1 and the current type is kept.
			type = when (binding.radioGroupType.checkedRadioButtonId) {
				R.id.radioLabel -> FixedLayoutSettings.Type.label
				R.id.radioPrice -> FixedLayoutSettings.Type.price
				else -> type
			}
		}

		binding.editTextBarcodeHeight.error = null
		try {
			val barcodeHeight = binding.editTextBarcodeHeight.text.toString().toFloat()
			// Zero or negative heights take the same error path as unparseable text: "0" and "abc"
			// both mark the field and return false.
			if (barcodeHeight <= 0f) throw Exception()
			fixedSettings.barcodeHeight = barcodeHeight
		} catch (e: Exception) {
			binding.editTextBarcodeHeight.error = "Некорректное значение"
			binding.editTextBarcodeHeight.selectAll()
			return false
		}
		fixedSettings.printCode = binding.checkBoxPrintCode.isChecked

		try {
			fixedSettings.nameFontSize = getInt(binding.editTextNameSize)
			fixedSettings.priceFontSize = getInt(binding.editTextPriceSize)
		} catch (e: NumberFormatException) {
			return false
		}
		fixedSettings.noPrintPenny = binding.checkBoxNoPrintPenny.isChecked
		fixedSettings.printRubleSymbol = binding.checkBoxPrintRubSymbol.isChecked

		fixedSettings.printFooter = binding.checkBoxPrintFooter.isChecked
		fixedSettings.footerText = binding.editTextFooter.text.toString()

		fixedSettings.printDescription = binding.checkPrintDescription.isChecked
		fixedSettings.printMeasureName = binding.checkPrintMeasureName.isChecked

		fixedSettings.barcodeAllow2D = binding.checkBarcodeAllow2D.isChecked
		// The cast relies on the spinner adapter holding the BarcodeFormat values set in
		// updateView.
		fixedSettings.barcodePreferable2D = binding.spinnerBarcodePreferable2D.selectedItem as BarcodeFormat

		// 0 means automatic width
		fixedSettings.barcodeWidth = binding.editBarcodeWidth.textOrNull?.toFloatOrNull()
			?.takeIf { !binding.checkBarcodeWidthAuto.isChecked } ?: 0f

		return true
	}

	// Parses an integer from the field. On failure it marks the field, selects its text and
	// rethrows, so saveSettings stops before assigning.
	private fun getInt(editText: EditText): Int {
		editText.error = null
		return try {
			editText.text.toString().toInt()
		} catch (e: NumberFormatException) {
			editText.error = "Некорректное значение"
			editText.selectAll()
			throw e
		}
	}

	// The size-auto boxes are matched by id and the others by instance; any other box is ignored.
	override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
		when {
			buttonView === binding.checkBoxPrintStore -> {
				binding.editTextStoreName.visibility = if (isChecked) View.VISIBLE else View.GONE
			}
			R.id.checkBoxNameSizeAuto == buttonView.id -> {
				binding.editTextNameSize.visibility = if (isChecked) View.GONE else View.VISIBLE
				// Writing 0 makes saveSettings store 0, the automatic size.
				if (isChecked) binding.editTextNameSize.setText("0")
			}
			R.id.checkBoxPriceSizeAuto == buttonView.id -> {
				binding.editTextPriceSize.visibility = if (isChecked) View.GONE else View.VISIBLE
				if (isChecked) binding.editTextPriceSize.setText("0")
			}
			buttonView === binding.checkBoxPrintFooter -> {
				binding.editTextFooter.visibility = if (isChecked) View.VISIBLE else View.GONE
			}
			buttonView === binding.checkBoxPrintPrice -> {
				binding.checkBoxPriceSizeAuto.isEnabled = isChecked
				binding.editTextPriceSize.isEnabled = isChecked
				binding.checkBoxNoPrintPenny.visibility = if (isChecked) View.VISIBLE else View.GONE
				binding.checkBoxPrintRubSymbol.visibility = if (!isChecked) View.GONE else View.VISIBLE
			}
			buttonView === binding.checkBoxPrintBarcode -> {
				binding.layoutBarcode.visibility = if (isChecked) View.VISIBLE else View.GONE
			}
		}
	}

	// Reacts only to radioGroupType, switching the price size hint and the sample image to the
	// selected layout type.
	override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
		when (group.id) {
			R.id.radioGroupType -> when (checkedId) {
				R.id.radioLabel -> {
					binding.editTextPriceSize.hint = "18"
					binding.imageSample.setImageDrawable(
						ResourcesCompat.getDrawable(
							requireContext().resources,
							R.drawable.img_label,
							null
						)
					)
				}
				R.id.radioPrice -> {
					binding.editTextPriceSize.hint = "48"
					binding.imageSample.setImageDrawable(
						ResourcesCompat.getDrawable(
							requireContext().resources,
							R.drawable.img_price,
							null
						)
					)
				}
			}
		}
	}

	companion object {
		@JvmStatic fun newInstance() = FixedLayoutSettingsFragment()
	}
}
