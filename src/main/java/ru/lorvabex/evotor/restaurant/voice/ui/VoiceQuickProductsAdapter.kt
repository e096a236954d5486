/*
 * Shows suggested products as clickable cards: submit replaces the held list, each holder fills
 * the name, price and image through VoiceProductCardBinder, and a tap passes the product last
 * bound to that holder to the callback.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceSuggestedProduct

internal class VoiceQuickProductsAdapter(
    private val onClick: (VoiceSuggestedProduct) -> Unit
) : RecyclerView.Adapter<VoiceQuickProductsAdapter.ViewHolder>() {
    private val items = mutableListOf<VoiceSuggestedProduct>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_voice_quick_product, parent, false)
        return ViewHolder(view, onClick)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun submit(products: List<VoiceSuggestedProduct>) {
        // An element-wise equal list is ignored; any other change copies the products into items
        // and rebinds every row.
        if (items.toList() == products) return

        items.clear()
        items.addAll(products)
        notifyDataSetChanged()
    }

    internal class ViewHolder(
        itemView: View,
        private val onClick: (VoiceSuggestedProduct) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val imageProduct: ImageView = itemView.findViewById(R.id.imageProduct)
        private val textBadge: TextView = itemView.findViewById(R.id.textBadge)
        private val textName: TextView = itemView.findViewById(R.id.textName)
        private val textPrice: TextView = itemView.findViewById(ru.lorvabex.evotor.restaurant.android.R.id.textPrice)
        private var currentProduct: VoiceSuggestedProduct? = null

        init {
            // Registered once per holder; the product is read at tap time, so a recycled holder
            // reports what it currently shows, and a tap before any bind does nothing.
            itemView.setOnClickListener {
                currentProduct?.let(onClick)
            }
        }

        fun bind(product: VoiceSuggestedProduct) {
            currentProduct = product
            textName.text = product.name
            textPrice.text = product.price?.formatVoicePrice().orEmpty()
            // A missing price hides the text, but INVISIBLE keeps its space in the layout.
            textPrice.visibility = if (product.price == null) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
            VoiceProductCardBinder.bind(
                imageView = imageProduct,
                placeholderView = textBadge,
                name = product.name,
                imageUrl = product.imageUrl
            )
        }
    }
}
