/*
 * Builds a natural-person Purchaser from a form with two modes chosen by a radio group: a name
 * with an INN, or a name with a document type, number and birth date. onViewCreated fills the
 * document spinner, starts in INN mode and refills the form from the activity-scoped
 * EditPurchaserViewModel whenever isLoading emits. validateAndComposePurchaser clears the old
 * errors, marks every invalid field of the current mode at once, and returns null unless all of
 * them pass. The binding exists only between onCreateView and onDestroyView.
 */
package ru.lorvabex.evotorhelpers.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import java.util.Calendar
import java.util.Date
import ru.evotor.framework.receipt.DocumentType
import ru.evotor.framework.receipt.Purchaser
import ru.evotor.framework.receipt.PurchaserType
import ru.lorvabex.evotorhelpers.InnValidator
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.activities.IPurchaserBuilder
import ru.lorvabex.evotorhelpers.databinding.FragmentNaturalPersonalBinding
import ru.lorvabex.evotorhelpers.title
import ru.lorvabex.evotorhelpers.viewmodels.EditPurchaserViewModel
import ru.lorvabex.helpers.cleanText

/**
 * Предоставляет GUI для сбора информации о физическом лице: имя и ИНН либо документ и дата рождения.
 */
class NaturalPersonFragment : Fragment(), IPurchaserBuilder {
    private var _binding: FragmentNaturalPersonalBinding? = null
    /**
     * Throws if it is used outside the view's lifetime, for example after onDestroyView.
     */
    private val binding get() = _binding!!

    private val fragmentPurchaserType = PurchaserType.NATURAL_PERSON

    /**
     * This array's order gives the spinner positions, so it is used both to select a stored type
     * (indexOf) and to read the chosen one (selectedItemPosition).
     */
    private val documentTypes = DocumentType.values()

    private val viewModel: EditPurchaserViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNaturalPersonalBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.spinnerDocumentType.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, documentTypes.map { it.title }
        )
        // Registered before the check below, so a change made by that check goes through
        // updateMode.
        binding.groupTypeDoc.setOnCheckedChangeListener { _, _ -> updateMode() }
        binding.radioTypeInn.isChecked = true

        // Every emission reapplies the view model's purchaser, whatever value isLoading carries.
        viewModel.isLoading.observe(viewLifecycleOwner) {
            configurePurchaser(viewModel.purchaser)
        }
    }

    /**
     * Any checked id other than radioTypeDoc, including no selection at all, counts as INN mode.
     */
    private val isInnMode: Boolean get() = binding.groupTypeDoc.checkedRadioButtonId != R.id.radioTypeDoc

    /**
     * Shows the INN field or the document fields, whichever identifies the person.
     */
    private fun updateMode() {
        val innMode = isInnMode
        binding.innNumberLL.visibility = if (innMode) View.VISIBLE else View.GONE
        binding.spinnerDocumentType.visibility = if (innMode) View.GONE else View.VISIBLE
        binding.documentNumberLL.visibility = if (innMode) View.GONE else View.VISIBLE
        binding.birtdayLL.visibility = if (innMode) View.GONE else View.VISIBLE
    }

    private fun configurePurchaser(purchaser: Purchaser?) {
        // A null purchaser or one of another type leaves the form as it is.
        if (purchaser?.type != fragmentPurchaserType) return
        binding.nameEt.setText(purchaser.name)
        // A stored INN selects INN mode; otherwise the document fields are filled.
        if (purchaser.innNumber != null) {
            binding.radioTypeInn.isChecked = true
            binding.innNumberEt.setText(purchaser.innNumber)
        } else {
            binding.radioTypeDoc.isChecked = true
            purchaser.documentType?.let { binding.spinnerDocumentType.setSelection(documentTypes.indexOf(it)) }
            binding.documentNumberEt.setText(purchaser.documentNumber)
            purchaser.birthDate?.let {
                val calendar = Calendar.getInstance().apply { time = it }
                binding.dayEditText.setText(calendar.get(Calendar.DAY_OF_MONTH).toString())
                // Calendar.MONTH counts from zero, so March is 2 and is shown as 3.
                binding.monthEditText.setText((calendar.get(Calendar.MONTH) + 1).toString())
                binding.yearEditText.setText(calendar.get(Calendar.YEAR).toString())
            }
        }
        // Called directly because checking a button that is already checked may raise no change
        // event.
        updateMode()
    }

    /**
     * @return физическое лицо с введенными данными или null, если данные некорректны
     */
    override fun validateAndComposePurchaser(): Purchaser? {
        // Clears the messages from an earlier attempt so that only the current problems are shown.
        binding.nameLL.error = null
        binding.innNumberLL.error = null
        binding.documentNumberLL.error = null
        binding.dayTextInputLayout.error = null

        val name = binding.nameEt.cleanText
        // The result is kept instead of returning early, so the mode's own fields are still
        // checked and all errors show together.
        val nameValid = name.isNotEmpty().also { if (!it) binding.nameLL.error = "Введите имя" }

        if (isInnMode) {
            // A null result means the INN was rejected.
            val innNumber = InnValidator.validateAndGetInn(binding.innNumberLL)
            return if (!nameValid || innNumber == null) null
            else Purchaser(name, innNumber, null, null, null, fragmentPurchaserType)
        }

        val documentNumber = binding.documentNumberEt.cleanText
        if (documentNumber.isEmpty()) binding.documentNumberLL.error = "Введите номер документа"
        val birthDate = readBirthDate()
        if (birthDate == null) binding.dayTextInputLayout.error = "Некорректная дата"

        // The document type is read by spinner position from the same documentTypes array.
        return if (!nameValid || documentNumber.isEmpty() || birthDate == null) null
        else Purchaser(
            name, null, birthDate, documentTypes[binding.spinnerDocumentType.selectedItemPosition],
            documentNumber, fragmentPurchaserType
        )
    }

    /**
     * Reads day, month and year; null when any is missing or the date does not exist or is in the future.
     */
    private fun readBirthDate(): Date? {
        // Empty or non-numeric text in any of the three fields gives null.
        val day = binding.dayEditText.cleanText.toIntOrNull() ?: return null
        val month = binding.monthEditText.cleanText.toIntOrNull() ?: return null
        val year = binding.yearEditText.cleanText.toIntOrNull() ?: return null
        val calendar = Calendar.getInstance().apply {
            // clear drops the current time fields so the date is at midnight; with isLenient off,
            // a day such as 31 February makes reading time throw instead of rolling into March.
            clear()
            isLenient = false
            set(year, month - 1, day)
        }
        return try {
            // A year before 1900 or a date after now gives null; today's date passes, because its
            // midnight is already in the past.
            calendar.time.takeIf { year >= 1900 && it.before(Date()) }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
