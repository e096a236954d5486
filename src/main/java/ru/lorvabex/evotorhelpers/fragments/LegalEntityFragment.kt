/*
 * Fills and validates a legal-entity purchaser form with name and INN fields, sharing an
 * activity-scoped view model. Each change of the loading flag copies the stored purchaser into the
 * fields when its type is LEGAL_ENTITY. The host later calls validateAndComposePurchaser, which
 * returns null unless both fields pass.
 */
package ru.lorvabex.evotorhelpers.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ru.evotor.framework.receipt.Purchaser
import ru.evotor.framework.receipt.PurchaserType
import ru.lorvabex.evotorhelpers.InnValidator
import ru.lorvabex.evotorhelpers.activities.IPurchaserBuilder
import ru.lorvabex.evotorhelpers.databinding.FragmentLegalEnitiyBinding
import ru.lorvabex.evotorhelpers.viewmodels.EditPurchaserViewModel
import ru.lorvabex.helpers.cleanText

class LegalEntityFragment : Fragment(), IPurchaserBuilder {

    private var _binding: FragmentLegalEnitiyBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null then.
     */
    private val binding get() = _binding!!

    private val fragmentPurchaserType: PurchaserType = PurchaserType.LEGAL_ENTITY

    private val viewModel: EditPurchaserViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLegalEnitiyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every isLoading change, true or false, so the fields are rewritten each time.
        viewModel.isLoading.observe(viewLifecycleOwner) {
            configurePurchaser(viewModel.purchaser)
        }
    }

    private fun configurePurchaser(purchaser: Purchaser?) {
        // A null purchaser, or one of another type, leaves the fields as they are.
        if (purchaser?.type == fragmentPurchaserType) {
            binding.namell.editText?.setText(purchaser?.name)
            binding.innNumberLL.editText?.setText(purchaser?.innNumber)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun validateAndComposePurchaser(): Purchaser? {
        // Errors are cleared first so that a now-valid field loses its old message.
        binding.namell.error = null
        binding.innNumberLL.error = null

        val name = binding.namell.editText?.cleanText
        val isNameValid = if (name.isNullOrEmpty()) {
            binding.namell.error = "Введите имя"
            false
        } else
            true

        // Runs even when the name failed, so both fields are checked in one pass.
        val innNumber = InnValidator.validateAndGetInn(binding.innNumberLL)

        return if (isNameValid && innNumber != null)
            // Only the name, INN and type come from this form; the other three arguments are null.
            Purchaser(
                name.toString(),
                innNumber,
                null,
                null,
                null,
                fragmentPurchaserType
            )
        else
            null
    }
}
