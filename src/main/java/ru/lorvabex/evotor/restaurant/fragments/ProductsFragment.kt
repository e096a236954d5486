/*
 * Catalog panel of the order editor. It shows products in a grid, navigates between the root
 * listing and searches, and hands the chosen product to the parent fragment manager. The adapter
 * is created in onViewCreated with this fragment as its click listener. The search box drives
 * home() or load() on each edit. A click either becomes a fragment result under REQUEST_PRODUCT
 * or, for stop-listed products, only a toast.
 */
package ru.lorvabex.evotor.restaurant.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import ru.evotor.framework.inventory.ProductItem
import ru.lorvabex.evotor.restaurant.OrderEditActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.adapters.GridWithExraDecoration
import ru.lorvabex.evotor.restaurant.adapters.ProductsAdapterWithPicture
import ru.lorvabex.evotor.restaurant.databinding.FragmentProductsBinding
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotorhelpers.LogHelper

/**
 * Панель каталога редактора заказа: папки, поиск, выбор товара. Выбранный товар уходит
 * результатом [REQUEST_PRODUCT] в менеджер фрагментов активити.
 */
class ProductsFragment : Fragment(), ProductsAdapterWithPicture.Listener {

    companion object {
        const val REQUEST_PRODUCT = "REQUEST_PRODUCT"
        const val KEY_PRODUCT = "KEY_PRODUCT"
        /**
         * Sent on its own under REQUEST_PRODUCT, in place of KEY_PRODUCT, when the expanded button
         * is pressed.
         */
        const val KEY_CHOOSE_BEER_TAP = "KEY_CHOOSE_BEER_TAP"
    }

    private var _binding: FragmentProductsBinding? = null
    private val binding get() = _binding!!

    /**
     * Set in onViewCreated; the listener callbacks and the text watcher rely on it being
     * initialised by then.
     */
    private lateinit var adapter: ProductsAdapterWithPicture

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentProductsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Four columns in landscape and three otherwise. The same count goes to the layout manager
        // and to the decoration, so the spacing matches the grid.
        val columns = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 3
        adapter = ProductsAdapterWithPicture(requireContext()).apply {
            // The flag and the callback are assigned before home() is called, so they are already
            // in place for the first listing.
            chooseBeerTapEnabled = SettingsHelper.getInstance(requireContext()).useChooseBeerTap
            onProductClickCallback = this@ProductsFragment
            home()
        }
        binding.rvProducts.layoutManager = GridLayoutManager(requireContext(), columns)
        binding.rvProducts.adapter = adapter
        binding.rvProducts.addItemDecoration(
            GridWithExraDecoration(columns, resources.getDimensionPixelSize(R.dimen.products_spacing), true)
        )
        binding.ivHome.setOnClickListener {
            // The filter is cleared first so the search box does not keep text that no longer
            // matches the root listing.
            binding.etFilter.text.clear()
            adapter.home()
        }
        binding.etFilter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Blank text, such as three spaces, returns to the root listing instead of
                // searching. Any other text is passed to load untrimmed, exactly as typed.
                if (s.isNullOrBlank()) adapter.home() else adapter.load(s.toString())
            }
        })
        binding.btnNext.setOnClickListener {
            (activity as? OrderEditActivity)?.openPanel(OrderEditActivity.ACTION_ORDER)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onProductClicked(product: ProductItem.Product, stopTerminal: Boolean) {
        // Stop-listed products only get a toast; no fragment result is sent for them.
        if (stopTerminal) {
            LogHelper.postToastMessage(requireContext(), getString(R.string.product_unavailable))
            return
        }
        // The product is serialised with Gson. The REQUEST_PRODUCT listener on the parent manager
        // receives a bundle holding KEY_PRODUCT only.
        parentFragmentManager.setFragmentResult(REQUEST_PRODUCT, bundleOf(KEY_PRODUCT to ServerAPI.GSON.toJson(product)))
    }

    override fun onExpandedButtonClicked() {
        // This uses the same request key as a product pick but carries only KEY_CHOOSE_BEER_TAP,
        // so the receiver has to check which key is present.
        parentFragmentManager.setFragmentResult(REQUEST_PRODUCT, bundleOf(KEY_CHOOSE_BEER_TAP to true))
    }
}
