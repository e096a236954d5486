/*
 * Settings screen for the list of product ids used by the voice order. Each time it resumes, it
 * reads the ids from settingsHelper, looks up their names through AbstractProvider and shows a
 * short description of them. The button opens SegmentEditActivity with the current list. When the
 * editor returns OK, the chosen uuids are written straight into settingsHelper.voiceSettings and
 * the text is redrawn, so save() has nothing left to do. The view binding exists only between
 * onCreateView and onDestroyView.
 */
package ru.lorvabex.evotor.restaurant.fragments.settings

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.databinding.FragmentVoiceTerminalSettingsBinding
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotorhelpers.activities.SegmentEditActivity
import ru.lorvabex.evotorhelpers.data.SegmentItem
import ru.lorvabex.evotorhelpers.data.getDescription
import ru.lorvabex.helpers.LogHelper

class VoiceTerminalSettingsFragment : BaseSettingsFragment() {

    companion object {
        const val TITLE = "ГОЛОСОВОЙ ЗАКАЗ"

        fun newInstance(): Fragment {
            return VoiceTerminalSettingsFragment()
        }
    }

    /**
     * Set in onCreateView and cleared in onDestroyView. The binding getter throws if a view is
     * touched outside that window.
     */
    private var _binding: FragmentVoiceTerminalSettingsBinding? = null
    private val binding
        get() = requireNotNull(_binding)

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, which
     * registerForActivityResult requires. A cancel, or an OK with no data, returns early and
     * leaves the stored ids unchanged.
     */
    private val editQuickProductsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            return@registerForActivityResult
        }

        val data = result.data ?: return@registerForActivityResult
        // Keeps the order the editor returns, so the stored list follows the user's ordering.
        val selectedProductIds = SegmentEditActivity.getSegment(data).map { it.uuid }
        saveVoiceSettings(selectedProductIds)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        _binding = FragmentVoiceTerminalSettingsBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Passes the current selection so the editor opens with the saved products already
        // present.
        binding.buttonConfigureVoiceQuickProducts.setOnClickListener {
            editQuickProductsLauncher.launch(
                SegmentEditActivity.getIntent(
                    requireContext(),
                    getSelectedSegments(),
                    false
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws on every resume, so the text also reflects settings changed elsewhere while this
        // screen was hidden.
        renderState()
    }

    private fun renderState() {
        binding.textVoiceQuickProductsValue.text = getSelectedSegments().getDescription(
            requireContext(),
            3,
            getString(R.string.voice_terminal_settings_quick_products_empty)
        )
    }

    /**
     * Keeps the stored order and any duplicates. The toSet only dedupes the lookup. A product
     * missing from the provider still yields an item, with a null name. For example, ids [a, b]
     * where only a is known give [SegmentItem(a, nameA), SegmentItem(b, null)].
     */
    private fun getSelectedSegments(): List<SegmentItem> {
        val productIds = settingsHelper.voiceQuickProductIds
        val productsById = AbstractProvider
            .getInstance(requireContext())
            .getProductsByIds(productIds.toSet())

        return productIds.map { productId ->
            SegmentItem(
                productId,
                productsById[productId]?.name,
                false
            )
        }
    }

    private fun saveVoiceSettings(quickProductIds: List<String>) {
        try {
            // Replaces only the first copy argument with the new ids, so the other voice settings
            // keep their values.
            settingsHelper.voiceSettings = settingsHelper.voiceSettings.copy(
                quickProductIds
            )
            // Refreshes the label at once rather than waiting for the next onResume.
            renderState()
            LogHelper.postToastMessage(
                requireContext(),
                getString(R.string.voice_terminal_settings_saved)
            )
        } catch (e: Exception) {
            // Any failure while writing or redrawing is shown to the user instead of crashing. In
            // that case the saved toast is skipped.
            LogHelper.showException(requireContext(), e)
        }
    }

    /**
     * Empty because every edit is already stored in saveVoiceSettings.
     */
    override fun save() {
        // saving is immediate
    }

    override fun onDestroyView() {
        // Dropped before super so the fragment holds no views after they are destroyed.
        _binding = null
        super.onDestroyView()
    }
}
