/*
 * Shows every payment performer from the activity-scoped ComboPaymentViewModel in a vertical
 * RecyclerView, with this fragment as the click listener. A click closes the screen and stores the
 * choice in the view model, which the activity shares. The list is read once each time the view is
 * created.
 */
package ru.lorvabex.evotorhelpers.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import ru.evotor.framework.component.PaymentPerformer
import ru.lorvabex.evotorhelpers.adapters.PaymentSystemsAdapter
import ru.lorvabex.evotorhelpers.databinding.FragmentPaymentSystemsBinding
import ru.lorvabex.evotorhelpers.viewmodels.ComboPaymentViewModel

/**
 * Список всех доступных способов оплаты; выбранный передается в [ComboPaymentViewModel].
 */
class PaymentSystemsFragment : Fragment(), PaymentSystemsAdapter.Listener {
    private var _binding: FragmentPaymentSystemsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private val viewModel: ComboPaymentViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPaymentSystemsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.paymentSystemsList.layoutManager = LinearLayoutManager(requireContext())
        // The performers are fetched here, when the view is created, so returning to this screen
        // reloads them.
        binding.paymentSystemsList.adapter = PaymentSystemsAdapter(this, viewModel.getPaymentPerformers(requireContext()))
    }

    /**
     * Returns to the previous screen, then hands the choice to the activity through the view model.
     */
    override fun onRecyclerViewItemClicked(item: PaymentPerformer) {
        // The back stack is popped first, and only then is the selection handed to the view model.
        parentFragmentManager.popBackStack()
        viewModel.selectPaymentPerformer(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        @JvmStatic
        fun newInstance() = PaymentSystemsFragment()
    }
}
