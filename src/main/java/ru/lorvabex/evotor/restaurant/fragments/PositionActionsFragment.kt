/*
 * Panel of four buttons acting on the selected order position. Quantity and discount are requested
 * through local broadcasts built by OrderPositionsFragment, so whichever receiver is registered
 * for them handles the edit. Modifiers and cancel call the host OrderEditActivity directly. The
 * binding exists only between onCreateView and onDestroyView.
 */
package ru.lorvabex.evotor.restaurant.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ru.lorvabex.evotor.restaurant.OrderEditActivity
import ru.lorvabex.evotor.restaurant.databinding.FragmentPositionActionsBinding

/**
 * Панель действий с выбранной позицией: количество и скидка уходят широковещательно в
 * [OrderPositionsFragment], модификаторы открывает активити.
 */
class PositionActionsFragment : Fragment() {

    private var _binding: FragmentPositionActionsBinding? = null
    /**
     * This non-null accessor is valid only while the view exists; reading it after onDestroyView
     * throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPositionActionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The broadcasts stay inside this app's process; nothing happens unless a receiver for
        // those actions is registered at click time.
        val broadcastManager = LocalBroadcastManager.getInstance(requireContext())
        binding.buttonQuantity.setOnClickListener {
            broadcastManager.sendBroadcast(OrderPositionsFragment.actionEditQuantity())
        }
        binding.buttonDiscount.setOnClickListener {
            broadcastManager.sendBroadcast(OrderPositionsFragment.actionEditPositionDiscount())
        }
        binding.buttonModificators.setOnClickListener {
            (activity as? OrderEditActivity)?.openModificators()
        }
        binding.buttonCancel.setOnClickListener {
            (activity as? OrderEditActivity)?.resetPanel(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view references once the view is gone, while the
        // fragment itself may live on.
        _binding = null
    }
}
