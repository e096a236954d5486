/*
 * Shows a flat list of section headers and products in a RecyclerView, each kind with its own
 * layout, and passes a tapped product to onItemClicked. getItemViewType maps each item kind to an
 * int, onCreateViewHolder inflates the matching holder, and onBindViewHolder casts the holder back
 * by the item's kind, so these mappings must stay in step. New lists are diffed by the callback at
 * the end, which matches rows by stableId and redraws them when equality fails.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.lorvabex.evotor.restaurant.databinding.ItemVoiceSingleProductPickerBinding
import ru.lorvabex.evotor.restaurant.databinding.ItemVoiceSingleProductPickerSectionBinding
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceCatalogListItem
import ru.lorvabex.evotor.restaurant.voice.presentation.model.displayName

class VoiceSingleProductPickerAdapter(
    private val onItemClicked: (VoiceCatalogListItem.Product) -> Unit
) : ListAdapter<VoiceCatalogListItem, RecyclerView.ViewHolder>(VoiceCatalogListItemDiffCallback) {

    override fun getItemViewType(position: Int): Int {
        // Because this when is an expression with no else branch, it must cover every item kind; a
        // new kind will not compile until it is mapped here and in onBindViewHolder.
        return when (getItem(position)) {
            is VoiceCatalogListItem.SectionHeader -> VIEW_TYPE_SECTION
            is VoiceCatalogListItem.Product -> VIEW_TYPE_PRODUCT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_SECTION -> SectionViewHolder(
                ItemVoiceSingleProductPickerSectionBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )

            VIEW_TYPE_PRODUCT -> ProductViewHolder(
                binding = ItemVoiceSingleProductPickerBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                ),
                onItemClicked = onItemClicked
            )

            else -> error("Unknown view type: $viewType")
        }
    }

    /**
     * The casts rely on RecyclerView binding each position with a holder created for the view type
     * that getItemViewType returned for it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is VoiceCatalogListItem.SectionHeader -> (holder as SectionViewHolder).bind(item)
            is VoiceCatalogListItem.Product -> (holder as ProductViewHolder).bind(item)
        }
    }

    private class SectionViewHolder(
        private val binding: ItemVoiceSingleProductPickerSectionBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: VoiceCatalogListItem.SectionHeader) {
            binding.textSectionTitle.text = item.title
        }
    }

    private class ProductViewHolder(
        private val binding: ItemVoiceSingleProductPickerBinding,
        private val onItemClicked: (VoiceCatalogListItem.Product) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The click listener is set once in init and reads this field, so a recycled holder
         * reports the item it is bound to now. Before the first bind the field is null and a tap
         * does nothing.
         */
        private var currentItem: VoiceCatalogListItem.Product? = null

        init {
            binding.cardProduct.setOnClickListener {
                currentItem?.let(onItemClicked)
            }
        }

        fun bind(item: VoiceCatalogListItem.Product) {
            currentItem = item
            binding.textName.text = item.displayName
        }
    }

    private companion object {
        /**
         * These values only need to differ from each other; they never leave this adapter.
         */
        const val VIEW_TYPE_SECTION = 0
        const val VIEW_TYPE_PRODUCT = 1
    }

    private object VoiceCatalogListItemDiffCallback : DiffUtil.ItemCallback<VoiceCatalogListItem>() {

        override fun areItemsTheSame(
            oldItem: VoiceCatalogListItem,
            newItem: VoiceCatalogListItem
        ): Boolean {
            // The same stableId marks the same row, so an edited product shows as a change and not
            // as a removal plus an insertion.
            return oldItem.stableId == newItem.stableId
        }

        override fun areContentsTheSame(
            oldItem: VoiceCatalogListItem,
            newItem: VoiceCatalogListItem
        ): Boolean {
            // This relies on the equals of the item classes. If they do not override it, only the
            // same instance counts as unchanged and every new list rebinds all rows.
            return oldItem == newItem
        }
    }
}
