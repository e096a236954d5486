/*
 * Renders a grid of section headers and product cards, diffed by stableId through ListAdapter.
 * Cart quantities are kept apart from the list items in a map keyed by product id. This lets
 * updateQuantities refresh only the badges of changed products through a payload, without
 * rebinding names, prices or images. The host feeds lists through submitCatalog and quantity maps
 * through updateQuantities, and calls getSpanSize so headers fill a whole row. A product tap
 * reaches the Listener along with the view an animation should start from.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import ru.lorvabex.evotor.restaurant.databinding.ItemVoiceCatalogHeaderBinding
import ru.lorvabex.evotor.restaurant.databinding.ItemVoiceCatalogProductBinding
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceCatalogListItem

class VoiceCatalogAdapter(
    private val listener: Listener,
    private val spanCount: Int
) : ListAdapter<VoiceCatalogListItem, RecyclerView.ViewHolder>(VoiceCatalogListItemDiffCallback) {

    /**
     * A product id missing from this map is read as quantity 0 everywhere it is used.
     */
    private var quantityByProductId: Map<String, Int> = emptyMap()

    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is VoiceCatalogListItem.SectionHeader -> VIEW_TYPE_HEADER
            is VoiceCatalogListItem.Product -> VIEW_TYPE_PRODUCT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val binding = ItemVoiceCatalogHeaderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                HeaderViewHolder(binding)
            }
            VIEW_TYPE_PRODUCT -> {
                val binding = ItemVoiceCatalogProductBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                ProductViewHolder(binding, listener::onProductClicked)
            }
            else -> error("Unknown view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is VoiceCatalogListItem.SectionHeader -> (holder as HeaderViewHolder).bind(item)
            is VoiceCatalogListItem.Product -> (holder as ProductViewHolder).bind(item, getQuantity(item.productId))
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val item = getItem(position)
        // A quantity payload on a product holder rebinds only the badge, even if other payloads
        // are present. An empty payload list or any other payload falls through to super, which
        // runs the full two-argument bind.
        if (payloads.contains(PAYLOAD_QUANTITY) && holder is ProductViewHolder && item is VoiceCatalogListItem.Product) {
            holder.bindQuantity(getQuantity(item.productId))
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    fun submitCatalog(items: List<VoiceCatalogListItem>) {
        submitList(items)
    }

    fun updateQuantities(quantityByProductId: Map<String, Int>) {
        // Old and new values are compared per product, treating absent as 0, so a product going
        // from missing to 0 triggers nothing. For example, old {a:2} and new {a:2, b:1} notify
        // only b's position.
        val oldQuantities = this.quantityByProductId
        this.quantityByProductId = quantityByProductId

        // Positions come from currentList, so a list still being diffed in the background is not
        // the one notified.
        currentList.forEachIndexed { index, item ->
            if (item is VoiceCatalogListItem.Product &&
                (oldQuantities[item.productId] ?: 0) != (quantityByProductId[item.productId] ?: 0)
            ) {
                notifyItemChanged(index, PAYLOAD_QUANTITY)
            }
        }
    }

    /**
     * A header takes spanCount columns, so it always sits alone on a full-width row; a product
     * takes one column.
     */
    fun getSpanSize(position: Int): Int {
        return when (getItem(position)) {
            is VoiceCatalogListItem.SectionHeader -> spanCount
            is VoiceCatalogListItem.Product -> 1
        }
    }

    private fun getQuantity(productId: String): Int = quantityByProductId[productId] ?: 0

    fun interface Listener {
        fun onProductClicked(item: VoiceCatalogListItem.Product, sourceView: View)
    }

    private class HeaderViewHolder(
        private val binding: ItemVoiceCatalogHeaderBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: VoiceCatalogListItem.SectionHeader) {
            binding.textSectionTitle.text = item.title
        }
    }

    private class ProductViewHolder(
        private val binding: ItemVoiceCatalogProductBinding,
        private val onProductClicked: (VoiceCatalogListItem.Product, View) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Kept so the click listener, set once in init, acts on whatever item is currently bound
         * to this recycled holder; the click is ignored before the first bind.
         */
        private var currentItem: VoiceCatalogListItem.Product? = null

        init {
            binding.cardProduct.setOnClickListener {
                // The image is passed as the animation source when it is visible, and the
                // placeholder text otherwise.
                currentItem?.let { item ->
                    onProductClicked(
                        item,
                        if (binding.imageProduct.isVisible) binding.imageProduct else binding.textPlaceholder
                    )
                }
            }
        }

        fun bind(item: VoiceCatalogListItem.Product, quantity: Int) {
            currentItem = item
            binding.textName.text = item.name
            // A null price shows as empty text.
            binding.textPrice.text = item.price?.formatVoicePrice().orEmpty()
            bindQuantity(quantity)

            VoiceProductCardBinder.bind(
                imageView = binding.imageProduct,
                placeholderView = binding.textPlaceholder,
                name = item.name,
                imageUrl = item.imageUrl
            )
        }

        fun bindQuantity(quantity: Int) {
            // A zero or negative quantity hides the badge; its text is still set.
            binding.textQuantityBadge.isVisible = quantity > 0
            binding.textQuantityBadge.text = quantity.toString()
        }
    }

    private object VoiceCatalogListItemDiffCallback : DiffUtil.ItemCallback<VoiceCatalogListItem>() {
        /**
         * Item identity uses stableId, so an edited item is updated in place rather than removed
         * and re-added; content uses data equality.
         */
        override fun areItemsTheSame(
            oldItem: VoiceCatalogListItem,
            newItem: VoiceCatalogListItem
        ): Boolean = oldItem.stableId == newItem.stableId

        override fun areContentsTheSame(
            oldItem: VoiceCatalogListItem,
            newItem: VoiceCatalogListItem
        ): Boolean = oldItem == newItem
    }

    companion object {
        /**
         * These two constants cover both sealed subtypes; onCreateViewHolder throws on any other
         * view type.
         */
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_PRODUCT = 1

        // Partial-update marker: only the quantity badge needs rebinding
        private val PAYLOAD_QUANTITY = Any()
    }
}
