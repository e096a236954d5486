/*
 * Shows the product voice synonyms saved in settings as a sorted list, with an empty-state text
 * when there are none. Each entry pairs a product id with a display name taken from the menu
 * snapshot. Adding goes through a single-product picker dialog whose fragment result opens the
 * editor activity, and tapping a row opens the same editor. Deleting asks for confirmation in a
 * yes/no dialog, then saves the reduced synonyms, pushes voice settings through the mobile client,
 * and redraws.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.databinding.ActivityVoiceProductSynonymsBinding
import ru.lorvabex.evotor.restaurant.databinding.ItemVoiceSynonymProductBinding
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.net.MobileClientHelper
import ru.lorvabex.evotor.restaurant.voice.adapter.LegacyMenuAdapterImpl
import ru.lorvabex.evotor.restaurant.voice.adapter.MenuSnapshot
import ru.lorvabex.evotor.restaurant.voice.util.resolveAllNonGroupProducts
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

/**
 * DialogCallback is how the yes/no delete dialog reports its outcome back to onDialogResult.
 */
class VoiceProductSynonymsActivity : AppCompatActivity(), DialogCallback {

    private lateinit var binding: ActivityVoiceProductSynonymsBinding

    /**
     * Created with the activity, so the callbacks are bound before onCreate attaches the adapter
     * to the recycler.
     */
    private val synonymsAdapter = SynonymProductsAdapter(
        onOpenEditor = { entry ->
            openProductEditor(
                productId = entry.productId,
                productName = entry.productName
            )
        },
        onDelete = { entry -> confirmDelete(entry) }
    )

    /**
     * The menu adapter, snapshot and product map are lazy and chained, so each is built at most
     * once per activity instance, when a name is first looked up.
     */
    private val menuAdapter: LegacyMenuAdapterImpl by lazy {
        LegacyMenuAdapterImpl(applicationContext)
    }

    private val menuSnapshot: MenuSnapshot by lazy {
        menuAdapter.getMenuSnapshot()
    }

    /**
     * Keyed by product id and used only for display names, so menu changes made while this
     * activity lives are not picked up.
     */
    private val allProducts: Map<String, Product> by lazy {
        menuSnapshot.resolveAllNonGroupProducts()
    }

    private val settingsHelper: SettingsHelper by lazy {
        SettingsHelper(applicationContext)
    }

    private val mobileClientHelper: MobileClientHelper by lazy {
        MobileClientHelper(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityVoiceProductSynonymsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Registered with this activity as lifecycle owner, so results are only delivered while it
        // is at least started.
        supportFragmentManager.setFragmentResultListener(
            "voice_single_product_picker_result",
            this
        ) { _, bundle ->
            val productId = bundle.getString("result_product_id").orEmpty()
            // A blank id means no usable selection, so nothing opens.
            if (productId.isBlank()) return@setFragmentResultListener

            // Fall back to the menu name, then to the id itself
            val productName = bundle.getString("result_product_name").orEmpty()
            // For example, an empty result name with a menu name "Tea" gives "Tea"; if both are
            // blank the id itself is shown.
            val resolvedName = productName.ifBlank {
                allProducts[productId]?.name.orEmpty()
            }

            openProductEditor(
                productId = productId,
                productName = resolvedName.ifBlank { productId }
            )
        }

        binding.recyclerSynonymItems.adapter = synonymsAdapter

        binding.buttonClose.setOnClickListener {
            finish()
        }

        binding.buttonAddProduct.setOnClickListener {
            openProductPicker()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here rather than in onCreate makes changes saved by the editor activity
        // appear on return.
        renderCurrentState()
    }

    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        // Ignores cancels and results from any dialog other than the delete confirmation.
        if (resultCode != RESULT_OK || fragment.tag != TAG_DELETE_PRODUCT_SYNONYMS) return

        // The payload is the product id placed there by confirmDelete.
        val productId = YesNoDialogFragment
            .getPayload(intent)
            .orEmpty()

        if (productId.isBlank()) return

        // The result of remove is written back through the settings setter, replacing the stored
        // synonyms.
        settingsHelper.voiceProductSynonyms = settingsHelper.voiceProductSynonyms.remove(productId)
        // Sync runs after the local save, so a failed push leaves the local deletion in place and
        // only reports the error.
        syncVoiceSettingsToTerminal()
        renderCurrentState()
    }

    private fun syncVoiceSettingsToTerminal() {
        // Both outcomes post a toast; a failure also shows the exception.
        mobileClientHelper.postVoiceSettings { _, error ->
            if (error != null) {
                LogHelper.postToastMessage(
                    this,
                    getString(R.string.fun_voice_settings_sync_failed)
                )
                LogHelper.showException(applicationContext, error)
            } else {
                LogHelper.postToastMessage(
                    this,
                    getString(R.string.fun_voice_settings_sync_success)
                )
            }
        }
    }

    /**
     * The empty text and the list always have opposite visibility, decided by the same entries.
     */
    private fun renderCurrentState() {
        val entries = resolveSynonymEntries()

        binding.textEmptyState.visibility = if (entries.isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        binding.recyclerSynonymItems.visibility = if (entries.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // ListAdapter diffs the new list against the old one using DiffCallback.
        synonymsAdapter.submitList(entries)
    }

    private fun openProductPicker() {
        // Showing a dialog after state is saved would throw from the fragment transaction, so the
        // tap is dropped instead.
        if (supportFragmentManager.isStateSaved) return

        // The fixed tag keeps repeated taps from stacking a second picker.
        val existingFragment =
            supportFragmentManager.findFragmentByTag("VoiceSingleProductPickerFragment")
        if (existingFragment != null) return

        VoiceSingleProductPickerFragment
            .newInstance()
            .show(
                supportFragmentManager,
                "VoiceSingleProductPickerFragment"
            )
    }

    private fun openProductEditor(
        productId: String,
        productName: String
    ) {
        startActivity(
            VoiceProductSynonymsEditActivity.createIntent(
                context = this,
                productId = productId,
                productName = productName
            )
        )
    }

    private fun confirmDelete(entry: SynonymEntryUi) {
        // Same guard as the picker, plus skipping when the activity is already closing.
        if (isFinishing || supportFragmentManager.isStateSaved) return

        YesNoDialogFragment
            .newInstance(
                title = getString(R.string.fun_voice_product_synonyms_delete_title),
                message = getString(
                    R.string.fun_voice_product_synonyms_delete_confirmation,
                    entry.productName
                ),
                positiveButtonText = getString(R.string.remove),
                negativeButtonText = getString(R.string.cancel),
                payload = entry.productId
            )
            .show(
                supportFragmentManager,
                TAG_DELETE_PRODUCT_SYNONYMS
            )
    }

    /**
     * One entry per stored product id; an id missing from the menu or with a blank name shows as
     * the id, e.g. "42".
     */
    private fun resolveSynonymEntries(): List<SynonymEntryUi> {
        return settingsHelper.voiceProductSynonyms
            .asMap()
            .map { (productId, synonyms) ->
                SynonymEntryUi(
                    productId = productId,
                    productName = allProducts[productId]
                        ?.name
                        ?.takeIf { it.isNotBlank() }
                        ?: productId,
                    synonyms = synonyms
                )
            }
            .sortedBy { it.productName.lowercase(Locale.getDefault()) }
    }

    /**
     * Data class equality over all three fields is what areContentsTheSame relies on.
     */
    private data class SynonymEntryUi(
        val productId: String,
        val productName: String,
        val synonyms: List<String>
    )

    /**
     * Click handling is passed in as lambdas so the adapter only renders rows and forwards taps.
     */
    private class SynonymProductsAdapter(
        private val onOpenEditor: (SynonymEntryUi) -> Unit,
        private val onDelete: (SynonymEntryUi) -> Unit
    ) : ListAdapter<SynonymEntryUi, SynonymProductsAdapter.SynonymViewHolder>(DiffCallback) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SynonymViewHolder {
            val binding = ItemVoiceSynonymProductBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )

            return SynonymViewHolder(binding, onOpenEditor, onDelete)
        }

        override fun onBindViewHolder(holder: SynonymViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        class SynonymViewHolder(
            private val binding: ItemVoiceSynonymProductBinding,
            private val onOpenEditor: (SynonymEntryUi) -> Unit,
            private val onDelete: (SynonymEntryUi) -> Unit
        ) : RecyclerView.ViewHolder(binding.root) {

            /**
             * Listeners are set on every bind because recycled holders must act on the item they
             * now show.
             */
            fun bind(item: SynonymEntryUi) {
                binding.textProductName.text = item.productName
                // joinToString with defaults separates synonyms with ", ".
                binding.textProductSynonyms.text = item.synonyms.joinToString()

                binding.root.setOnClickListener {
                    onOpenEditor(item)
                }

                binding.buttonDeleteProductSynonyms.setOnClickListener {
                    onDelete(item)
                }
            }
        }

        private companion object {
            val DiffCallback = object : DiffUtil.ItemCallback<SynonymEntryUi>() {
                // Rows are the same item when the product id matches, so a renamed product updates
                // in place.
                override fun areItemsTheSame(
                    oldItem: SynonymEntryUi,
                    newItem: SynonymEntryUi
                ): Boolean {
                    return oldItem.productId == newItem.productId
                }

                override fun areContentsTheSame(
                    oldItem: SynonymEntryUi,
                    newItem: SynonymEntryUi
                ): Boolean {
                    // Any change to name or synonyms counts as changed content and rebinds the
                    // row.
                    return oldItem == newItem
                }
            }
        }
    }

    companion object {
        /**
         * Takes no extras; the screen reads everything from settings and the menu.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, VoiceProductSynonymsActivity::class.java)
        }

        fun start(activity: Activity) {
            activity.startActivity(createIntent(activity))
        }

        /**
         * Shared by confirmDelete when showing the dialog and by onDialogResult when filtering
         * results.
         */
        private const val TAG_DELETE_PRODUCT_SYNONYMS = "TAG_DELETE_PRODUCT_SYNONYMS"
    }
}
