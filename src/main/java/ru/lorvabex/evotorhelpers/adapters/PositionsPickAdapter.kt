/*
 * Lets the user pick a quantity of each receipt position, from zero up to that position's own
 * quantity, in steps of one. Each Position is wrapped in a Wrapper that holds the picked amount,
 * which starts at zero. The minus and plus handlers set up in onCreateViewHolder change that
 * amount and rebind only the clicked holder. Holder.bind then redraws the texts and button states
 * from the Wrapper. The caller reads the picks back through items.
 */
package ru.lorvabex.evotorhelpers.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.math.BigDecimal

import ru.evotor.framework.calculator.MoneyCalculator
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.formatDecimal
import ru.lorvabex.helpers.isZero

class PositionsPickAdapter(
    context: Context,
    positions: List<Position>,
    private val isShowPrice: Boolean = false
) : RecyclerView.Adapter<PositionsPickAdapter.Holder>() {

    /**
     * Built once from the list; the picked quantities live here, so scrolling and rebinding keep
     * each pick.
     */
    val items = positions.map { Wrapper(it) }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Wrapper) {
            val measurePrecision = item.position.measurePrecision
            itemView.findViewById<TextView>(R.id.textName).text = item.position.name
            itemView.findViewById<TextView>(R.id.textQuantity).text =
                "${item.quantity.formatDecimal(measurePrecision)} / ${item.position.quantity.formatDecimal(measurePrecision)}"
            itemView.findViewById<TextView>(R.id.textDescription).text = item.getDescription()

            itemView.findViewById<View>(R.id.buttonMinus).isEnabled = item.quantity > BigDecimal.ZERO
            // Plus stays enabled while the pick is below the available quantity, so a fractional
            // rest such as 2 of 2.5 can still be reached through the clamp in the click handler.
            itemView.findViewById<View>(R.id.buttonPlus).isEnabled = item.quantity < item.position.quantity
        }
    }

    class Wrapper(val position: Position) {
        var quantity: BigDecimal = BigDecimal.ZERO

        /**
         * Copy of the original position with its quantity replaced by the picked amount, which may
         * be zero.
         */
        fun toPosition(): Position =
            Position.Builder.copyFrom(position).setQuantity(quantity).build()

        override fun toString(): String {
            return position.name
        }

        fun getDescription(): String {
            // With nothing picked, only the discounted unit price is shown. Otherwise it shows
            // quantity, price and their product, e.g. 2 * 10.50 = 21.00 in currency format.
            return if (quantity.isZero)
                position.priceWithDiscountPosition.formatCurrencySymbol()
            else
            {
                val quantityStr = quantity.formatDecimal(position.measurePrecision)
                val priceStr = position.priceWithDiscountPosition.formatCurrencySymbol()
                val sumStr = MoneyCalculator.multiply(position.priceWithDiscountPosition, quantity).formatCurrencySymbol()
                "$quantityStr * $priceStr = $sumStr"
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val itemView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_pick_position, parent, false)
        val holder = Holder(itemView)
        itemView.findViewById<View>(R.id.buttonMinus).setOnClickListener {
            // Clicks can arrive while the item is being moved or removed, when there is no adapter
            // position to act on.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Decrease by one but not below zero: a pick of 0.5 becomes 0, not -0.5.
            items[holder.adapterPosition].quantity = items[holder.adapterPosition].quantity
                .subtract(BigDecimal.ONE)
                .max(BigDecimal.ZERO)
            holder.bind(items[holder.adapterPosition])
        }
        itemView.findViewById<View>(R.id.buttonPlus).setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Increase by one but not above the position's quantity: a pick of 2 out of 2.5
            // becomes 2.5.
            items[holder.adapterPosition].quantity = items[holder.adapterPosition].quantity
                .add(BigDecimal.ONE)
                .min(items[holder.adapterPosition].position.quantity)
            holder.bind(items[holder.adapterPosition])
        }
        // Visibility is set once per inflated view, because bind only sets the description text.
        itemView.findViewById<View>(R.id.textDescription).visibility = if (!isShowPrice) View.GONE else View.VISIBLE
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }
}
