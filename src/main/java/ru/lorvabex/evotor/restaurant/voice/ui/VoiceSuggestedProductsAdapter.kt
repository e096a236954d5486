/*
 * Shows suggested products in a recycler list, each row with a name, a price-and-unit line and one
 * action label shared by all rows, and reports row taps through the constructor's callback.
 * Callers push data with submit, which copies it into the adapter's own list and redraws every
 * row. Each view holder remembers the product it last bound, so its click handler always sends the
 * row's current product.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceSuggestedProduct
import ru.lorvabex.helpers.formatPrice

class VoiceSuggestedProductsAdapter(
    private val onClick: (VoiceSuggestedProduct) -> Unit
) : RecyclerView.Adapter<VoiceSuggestedProductsAdapter.ViewHolder>() {

    private val items = ArrayList<VoiceSuggestedProduct>()
    private var actionLabel: String = ""

    fun submit(products: List<VoiceSuggestedProduct>, label: String) {
        // The redraw is skipped only when the items, compared element by element, and the label
        // are both unchanged. A new label alone still refreshes every row.
        if (items == products && actionLabel == label) {
            return
        }
        actionLabel = label

        items.clear()
        items.addAll(products)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_voice_suggested_product, parent, false)
        return ViewHolder(view, onClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], actionLabel)
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(
        itemView: View,
        private val onClick: (VoiceSuggestedProduct) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val textName: TextView = itemView.findViewById(R.id.textName)
        private val textPrice: TextView = itemView.findViewById(ru.lorvabex.evotor.restaurant.android.R.id.textPrice)
        private val textAction: TextView = itemView.findViewById(R.id.textAction)
        private var currentProduct: VoiceSuggestedProduct? = null

        init {
            itemView.setOnClickListener {
                currentProduct?.let(onClick)
            }
        }

        fun bind(product: VoiceSuggestedProduct, actionLabel: String) {
            currentProduct = product
            textName.text = product.name

            // A known price is formatted and wrapped in the price string, and a null price falls
            // back to the unknown-price string. With a unit the line reads price, bullet, unit; a
            // null unit is dropped by listOfNotNull, leaving only the price.
            val price = product.price
                ?.formatPrice()
                ?.let { itemView.context.getString(R.string.fun_voice_product_price, it) }
                ?: itemView.context.getString(R.string.fun_voice_product_price_unknown)
            val unit = product.measure
            textPrice.text = listOfNotNull(price, unit).joinToString(" • ")
            textAction.text = actionLabel
        }
    }
}
