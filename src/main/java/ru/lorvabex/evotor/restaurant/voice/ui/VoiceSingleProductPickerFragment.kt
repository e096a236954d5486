/*
 * A full-screen dialog that lists the catalog held by its ViewModel. Tapping a product sends its
 * id and display name to the caller as a fragment result under REQUEST_KEY, then closes the
 * dialog. The binding exists only between onCreateView and onDestroyView. UI state is collected
 * only while the view is at least STARTED, and each emitted state redraws the screen through
 * render.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.databinding.DialogVoiceSingleProductPickerBinding
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceCatalogListItem
import ru.lorvabex.evotor.restaurant.voice.presentation.model.displayName

/**
 * Picks one catalog product; the choice goes back as a fragment result under [REQUEST_KEY].
 */
class VoiceSingleProductPickerFragment : DialogFragment() {

    private var _binding: DialogVoiceSingleProductPickerBinding? = null
    /**
     * Throws when used after onDestroyView or before onCreateView, so only code that runs while
     * the view exists may touch it.
     */
    private val binding get() = checkNotNull(_binding)

    private val viewModel: VoiceSingleProductPickerViewModel by viewModels()

    /**
     * Created once per fragment and attached again to each new RecyclerView in onViewCreated.
     */
    private val pickerAdapter = VoiceSingleProductPickerAdapter(::onProductPicked)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_VoiceOrder_Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogVoiceSingleProductPickerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recyclerProducts.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerProducts.adapter = pickerAdapter
        binding.buttonClose.setOnClickListener { dismissAllowingStateLoss() }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and starts again on return, so
            // render never runs on a stopped view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect(::render)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The window is resized in onStart because the dialog's window exists by then. Both
        // dimensions are MATCH_PARENT, so the dialog fills the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private fun render(state: VoiceSingleProductPickerUiState) {
        // Only Product items count, so a list holding only other kinds of item shows the empty
        // text instead of the list.
        val hasItems = state.catalogItems.any { it is VoiceCatalogListItem.Product }
        binding.progressLoading.isVisible = state.isLoading
        binding.recyclerProducts.isVisible = !state.isLoading && hasItems
        binding.textEmptyState.isVisible = !state.isLoading && !hasItems
        // With a load error the empty text becomes the failure message; without one it reads as an
        // empty catalog. The text is set even while the view is hidden.
        binding.textEmptyState.text = if (state.dataLoadError != null) {
            getString(R.string.fun_voice_catalog_load_failed)
        } else {
            getString(R.string.fun_voice_catalog_empty)
        }
        // The list is submitted in every state, including while loading.
        pickerAdapter.submitList(state.catalogItems)
    }

    private fun onProductPicked(item: VoiceCatalogListItem.Product) {
        // The result carries the product id and display name under the companion's keys, which the
        // caller reads back from the result bundle.
        setFragmentResult(
            REQUEST_KEY,
            bundleOf(
                RESULT_PRODUCT_ID to item.productId,
                RESULT_PRODUCT_NAME to item.displayName
            )
        )
        // Dismissing with state loss allowed avoids the exception a plain dismiss would raise
        // after the state is saved.
        dismissAllowingStateLoss()
    }

    companion object {
        const val REQUEST_KEY = "voice_single_product_picker_result"
        const val RESULT_PRODUCT_ID = "result_product_id"
        const val RESULT_PRODUCT_NAME = "result_product_name"

        fun newInstance(): VoiceSingleProductPickerFragment = VoiceSingleProductPickerFragment()
    }
}
