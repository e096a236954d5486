/*
 * Shows the catalog grid, bound to the activity-scoped VoiceSessionViewModel, and a go-to-order
 * button that shows the cart total. While the view is at least STARTED, three collectors feed the
 * screen: the catalog list, per-product quantities derived from cart items, and the formatted
 * total. Tapping a product reports its id to the view model and animates from the card toward the
 * order button. The view binding exists only between onCreateView and onDestroyView.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import ru.lorvabex.evotor.restaurant.voice.presentation.model.PreviewCartItem
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.databinding.FragmentVoiceCatalogBinding
import ru.lorvabex.evotor.restaurant.voice.presentation.VoiceSessionViewModel
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceCatalogListItem
import kotlin.LazyThreadSafetyMode

/**
 * Builds a map from product id to quantity, skipping pending items; if a product id repeats,
 * associate keeps the quantity of the last item.
 */
private fun List<PreviewCartItem>.toCatalogQuantityMap(): Map<String, Int> {
    return filterNot(PreviewCartItem::isPending)
        .associate { item -> item.productId to item.quantity }
}

class VoiceCatalogFragment : Fragment(), VoiceCatalogAdapter.Listener {

    /**
     * Scoped to the host activity, so other fragments of that activity get the same instance.
     */
    private val viewModel: VoiceSessionViewModel by activityViewModels()

    private var _binding: FragmentVoiceCatalogBinding? = null

    /**
     * Throws if used outside the view lifecycle, for example after onDestroyView.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * Created on the first product tap, on the main thread, so no synchronization is needed.
     */
    private val productFlyAnimator: VoiceProductFlyAnimator by lazy(LazyThreadSafetyMode.NONE) {
        VoiceProductFlyAnimator(requireContext())
    }

    private lateinit var catalogAdapter: VoiceCatalogAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentVoiceCatalogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupCatalog must run before collectUi, because the collectors use catalogAdapter and it
        // is lateinit.
        setupCatalog()
        setupButtons()
        collectUi()
    }

    override fun onDestroyView() {
        // Drops the binding so the fragment does not hold destroyed views.
        _binding = null
        super.onDestroyView()
    }

    override fun onProductClicked(item: VoiceCatalogListItem.Product, sourceView: View) {
        viewModel.onCatalogProductClicked(item.productId)
        productFlyAnimator.animate(
            overlay = binding.animationOverlay,
            sourceView = sourceView,
            targetView = binding.buttonGoToOrder,
        )
    }

    private fun setupCatalog() {
        val spanCount = resources.getInteger(R.integer.voice_catalog_span_count)
        catalogAdapter = VoiceCatalogAdapter(
            listener = this,
            spanCount = spanCount,
        )

        val layoutManager = GridLayoutManager(requireContext(), spanCount)
        // Routes span sizes through the adapter, so headers span all columns.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                catalogAdapter.getSpanSize(position)
        }

        binding.rvCatalog.layoutManager = layoutManager
        binding.rvCatalog.adapter = catalogAdapter
    }

    private fun setupButtons() {
        // Does nothing if the host activity is not a VoiceOrderActivity.
        binding.buttonGoToOrder.setOnClickListener {
            (activity as? VoiceOrderActivity)?.showOrder()
        }
    }

    private fun collectUi() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The collectors are cancelled when the view drops below STARTED and relaunched when
            // it returns, so no update touches the binding after the view stops.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {

                launch {
                    viewModel.catalogItems.collect { items ->
                        catalogAdapter.submitCatalog(items)
                    }
                }

                launch {
                    // distinctUntilChanged drops uiState emissions that leave the quantity map
                    // equal, so unrelated state changes do not walk the adapter's list.
                    viewModel.uiState
                        .map { it.cartItems.toCatalogQuantityMap() }
                        .distinctUntilChanged()
                        .collect { quantities ->
                            catalogAdapter.updateQuantities(quantities)
                        }
                }

                launch {
                    // Only a change in the formatted total rewrites the button text.
                    viewModel.uiState
                        .map { state -> state.totalAmount.formatVoicePrice() }
                        .distinctUntilChanged()
                        .collect { price ->
                            binding.buttonGoToOrder.text = getString(
                                R.string.fun_voice_catalog_to_order_with_total,
                                price,
                            )
                        }
                }
            }
        }
    }
}
