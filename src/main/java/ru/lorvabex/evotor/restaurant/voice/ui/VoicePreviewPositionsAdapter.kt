/*
 * Lists the cart positions of the voice order preview and reports plus and minus taps by product
 * id. submitList copies the given list and redraws every row; each holder remembers the item it
 * was last bound to, so click listeners set once at creation act on the row currently shown.
 * Pending items show a pending label, a blank total and disabled, faded quantity buttons.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.voice.presentation.model.PreviewCartItem

class VoicePreviewPositionsAdapter(
    private val listener: Listener
) : RecyclerView.Adapter<VoicePreviewPositionsAdapter.ViewHolder>() {

    interface Listener {
        fun onIncreaseClicked(productId: String)
        fun onDecreaseClicked(productId: String)
    }

    private val items = mutableListOf<PreviewCartItem>()

    /**
     * The list is copied, so later changes to the caller's list do not show until the next submit;
     * notifyDataSetChanged rebinds every row without diffing.
     */
    fun submitList(newItems: List<PreviewCartItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_voice_preview_position,
            parent,
            false
        )
        return ViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(
        itemView: View,
        private val listener: Listener
    ) : RecyclerView.ViewHolder(itemView) {

        private val textName: TextView = itemView.findViewById(R.id.tv_name)
        private val textStatus: TextView = itemView.findViewById(R.id.tv_status)
        private val textCount: TextView = itemView.findViewById(R.id.tv_count)
        private val textTotal: TextView = itemView.findViewById(ru.lorvabex.evotor.restaurant.android.R.id.tv_total)
        private val buttonDecrease: View = itemView.findViewById(R.id.iv_decrease)
        private val buttonIncrease: View = itemView.findViewById(R.id.iv_increase)
        /**
         * Bound item read by the listeners; null only before the first bind, when taps do nothing.
         */
        private var currentItem: PreviewCartItem? = null

        init {
            buttonIncrease.setOnClickListener {
                currentItem?.productId?.let(listener::onIncreaseClicked)
            }
            buttonDecrease.setOnClickListener {
                currentItem?.productId?.let(listener::onDecreaseClicked)
            }
        }

        fun bind(item: PreviewCartItem) {
            currentItem = item
            val context = itemView.context
            textName.text = item.name
            textCount.text = item.quantity.toString()
            // Total: blank for pending items, formatted price when known, otherwise a dash.
            textTotal.text = when {
                item.isPending -> ""
                item.totalPrice != null -> item.totalPrice!!.formatVoicePrice()
                else -> "-"
            }

            // Non-pending status joins unit price and measure with a bullet, using the default
            // measure when measure is null or blank; unit price 150.00 with measure kg gives 150 ₽
            // • kg, and a missing unit price leaves only the measure.
            val statusParts = when {
                item.isPending -> listOf(context.getString(ru.lorvabex.evotor.restaurant.R.string.fun_voice_pending_status))
                else -> listOf(
                    item.unitPrice?.formatVoicePrice(),
                    item.measure?.takeIf(String::isNotBlank) ?: context.getString(ru.lorvabex.evotor.restaurant.R.string.fun_voice_default_measure)
                ).filterNotNull()
            }
            textStatus.text = statusParts.joinToString(" • ").ifEmpty {
                context.getString(ru.lorvabex.evotor.restaurant.R.string.fun_voice_ready_for_order)
            }
            textStatus.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (item.isPending) ru.lorvabex.evotor.restaurant.R.color.voice_order_primary else ru.lorvabex.evotor.restaurant.R.color.voice_order_text_secondary
                )
            )
            textTotal.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (item.isPending) ru.lorvabex.evotor.restaurant.R.color.voice_order_text_disabled else ru.lorvabex.evotor.restaurant.R.color.voice_order_text_primary
                )
            )
            // Pending rows get disabled quantity buttons faded to 35%, so their quantity cannot be
            // changed from here.
            buttonIncrease.isEnabled = item.isPending.not()
            buttonDecrease.isEnabled = item.isPending.not()
            buttonIncrease.alpha = if (item.isPending) 0.35f else 1f
            buttonDecrease.alpha = if (item.isPending) 0.35f else 1f
        }
    }
}
