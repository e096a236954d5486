/*
 * Collects the name and INN of an individual entrepreneur and returns them as a Purchaser through
 * IPurchaserBuilder. The purchaser being edited comes from the view model shared with the
 * activity. The fields are filled each time isLoading emits, but only when that purchaser is of
 * the ENTREPRENEUR type. validateAndComposePurchaser reads the binding, so it may only be called
 * while the view exists.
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
import ru.lorvabex.evotorhelpers.databinding.FragmentEntrepreneurBinding
import ru.lorvabex.evotorhelpers.viewmodels.EditPurchaserViewModel
import ru.lorvabex.helpers.cleanText

/**
 * Предоставляет GUI для сбора информации об индивидуальном предпринимателе.
 */
class EntrepreneurFragment : Fragment(), IPurchaserBuilder {
    private var _binding: FragmentEntrepreneurBinding? = null
    private val binding get() = _binding!!

    /**
     * Used both to decide whether the stored purchaser belongs to this form and as the type of the
     * purchaser it builds.
     */
    private val fragmentPurchaserType = PurchaserType.ENTREPRENEUR

    private val viewModel: EditPurchaserViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentEntrepreneurBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The emitted value is ignored. Every emission copies the view model's purchaser into the
        // fields again, replacing whatever text they held.
        viewModel.isLoading.observe(viewLifecycleOwner) {
            configurePurchaser(viewModel.purchaser)
        }
    }

    /**
     * Настраивает GUI таким образом, чтобы он отображал свойства редактируемого плательщика
     * @param purchaser данные плательщика, если в качестве плательщика настроен представленный
     * в данный фрагмент
     */
    private fun configurePurchaser(purchaser: Purchaser?) {
        // A null purchaser, or one of another type, leaves the fields unchanged.
        if (purchaser?.type == fragmentPurchaserType) {
            binding.nameLL.editText?.setText(purchaser.name)
            binding.innNumberLL.editText?.setText(purchaser.innNumber)
        }
    }

    /**
     * Проверяет введенные данные
     * @return объект Purchaser с введеными данными по индивидуальному предпринимателю
     * или null, если данные некорректны
     */
    override fun validateAndComposePurchaser(): Purchaser? {
        // Old errors are cleared first, so a field that is now valid shows no stale message.
        binding.nameLL.error = null
        binding.innNumberLL.error = null

        val name = binding.nameLL.editText?.cleanText
        val nameValid = (!name.isNullOrEmpty()).also {
            if (!it) {
                binding.nameLL.error = "Введите имя"
            }
        }

        // This runs whatever the name check returned, so one call checks both fields. A null
        // result means the INN was not accepted.
        val innNumber = InnValidator.validateAndGetInn(binding.innNumberLL)

        // Only the name, INN and type are filled in. The three other constructor arguments are
        // passed as null.
        return if (!nameValid || innNumber == null)
            null
        else
            Purchaser(name.toString(), innNumber, null, null, null, fragmentPurchaserType)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
