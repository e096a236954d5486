/*
 * Keeps an ordered, editable list of positions of type T and shows it in a RecyclerView, with each
 * position's sub-positions listed under its row and an optional mark button. Callers change the
 * list only through add, update, remove and replace; all but replace notify just the rows they
 * touch, and replace redraws everything. getTotal and getPositions read the current state. Row
 * taps and mark-button taps go to the listener. markSupport controls both whether marks are shown
 * and whether a position with a mark may be merged into an existing row.
 */
package ru.lorvabex.evotorhelpers.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import kotlin.math.max
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.interfaces.IPosition
import ru.lorvabex.evotorhelpers.isMarked
import ru.lorvabex.helpers.formatPrice
import ru.lorvabex.helpers.isZero

class EditablePositionsAdapter<T : IPosition>(
    val listener: OnPositionSelected<T>, private val markSupport: Boolean = false
) : RecyclerView.Adapter<EditablePositionsAdapter.Holder<T>>() {

    /**
     * Order here is display order, and adapter positions index straight into this list.
     */
    private val list = mutableListOf<T>()

    /**
     * Adds each position's totalWithDiscounts to the totals of its sub-positions, and a null
     * sub-position list counts as zero. For example, a position at 100 with sub-positions at 20
     * and 5 contributes 125.
     */
    fun getTotal(): BigDecimal {
        var sum = BigDecimal.ZERO
        val positions = getPositions()
        for (position in positions) {
            val total = position.subPositions?.fold(BigDecimal(0)) { t, sub ->
                return@fold t.add(sub.totalWithDiscounts)
            } ?: BigDecimal.ZERO
            sum = sum.add(position.totalWithDiscounts).add(total)
        }
        return sum
    }

    fun getPositions(): List<T> {
        // Returns a new list, but it holds the same position objects, so changing a field on one
        // of them does not notify the adapter.
        return list.toList()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder<T> {
        val holder: Holder<T> = Holder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_editable_position, parent, false)
            )

        holder.itemView.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                listener.onPositionSelected(list[holder.adapterPosition])
            }
        }

        return holder
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: Holder<T>, position: Int) {
        val item = list[position]
        holder.bind(item, listener, markSupport)
    }

    fun get(uuid: String): T? {
        return list.firstOrNull { it.uuid == uuid }
    }

    fun replace(items: List<T>) {
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }

    fun add(position: T) {
        // Merging is tried only for positions counted in whole units (precision 0) with a non-zero
        // price that either have no mark or are added while marks are ignored. Anything else
        // always becomes a new row.
        if (position.measurePrecision == 0 && !position.price.isZero && (position.mark == null || !markSupport)) {
            // The existing row must be for the same product. With markSupport on, it must also be
            // unmarked, so marked rows are never merged into.
            val index = list.indexOfFirst { it.productUuid == position.productUuid &&
                    (markSupport && it.mark == null || !markSupport)
            }
            if (index == -1) {
                list.add(position)
                notifyItemInserted(list.size - 1)
            } else {
                val item = list[index]
                // The existing row keeps its identity and only grows in quantity, and the passed
                // object is dropped. Adding 2 to a row holding 3 leaves one row with 5.
                item.quantity = item.quantity.add(position.quantity)
                notifyItemChanged(index)
            }
        } else {
            list.add(position)
            notifyItemInserted(list.size - 1)
        }
    }

    fun update(position: T) {
        val index = list.indexOfFirst { it.uuid == position.uuid }
        if (index == -1)
            // update requires the uuid to be in the list already and throws naming the uuid
            // otherwise. remove, by contrast, ignores unknown uuids.
            throw RuntimeException("Позиция ${position.uuid} не найдена в списке.")
        list[index] = position
        notifyItemChanged(index)
    }

    fun remove(uuid: String) {
        val index = list.indexOfFirst { it.uuid == uuid }
        if (index == -1)
            return
        list.removeAt(index)
        notifyItemRemoved(index)
    }

    class Holder<T : IPosition>(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(position: T, listener: OnPositionSelected<T>, markSupport: Boolean) {
            itemView.findViewById<TextView>(R.id.tvName).text = position.name

            // The scale is the larger of measurePrecision and the quantity's own scale, so digits
            // are padded but never rounded away. With precision 3, a quantity of 1.5 shows "1.500"
            // and 1.2345 stays "1.2345".
            itemView.findViewById<TextView>(R.id.tvQuality).text = position.quantity
                .setScale(max(position.measurePrecision, position.quantity.scale())).toPlainString()

            itemView.findViewById<TextView>(R.id.tvPrice).text = position.price.formatPrice()

            itemView.findViewById<TextView>(R.id.tvTotal).text = position.totalWithDiscounts.formatPrice()

            itemView.findViewById<TextView>(R.id.tvMark).apply {
                text = position.mark
                visibility = if (!position.mark.isNullOrBlank() && markSupport) View.VISIBLE else View.GONE
            }

            itemView.findViewById<TextView>(R.id.tvDiscount).apply {
                text = position.discountSum.negate().formatPrice()
                // compareTo is used instead of equals so that a zero with any scale, such as 0.00,
                // still hides the discount. A visible discount is shown as a negative amount.
                visibility = if (position.discountSum.compareTo(BigDecimal.ZERO) != 0) View.VISIBLE else View.GONE
            }

            itemView.findViewById<LinearLayout>(R.id.subPositionsContainer).apply {
                // Holders are reused for other positions, so without clearing, sub-position views
                // from earlier bindings would pile up.
                removeAllViews()

                position.subPositions?.forEach {
                    val subPositionView = LayoutInflater.from(context).inflate(R.layout.item_sub_position, this, false)
                    subPositionView.findViewById<TextView>(R.id.tvSubName).text = it.name
                    subPositionView.findViewById<TextView>(R.id.tvSubPrice).text = it.totalWithDiscounts.formatPrice()
                    this.addView(subPositionView)
                }
            }
            
            // A null productType, or markSupport off, hides both the mark button and its divider.
            val showMark = markSupport && position.productType?.isMarked() == true

            itemView.findViewById<ImageButton>(R.id.buttonMark).apply {
                visibility = if (showMark) View.VISIBLE else View.GONE
                // The listener is set again on every bind so that a click reports the position
                // currently bound, not one from an earlier binding.
                setOnClickListener { listener.onMarkClicked(position) }
            }

            itemView.findViewById<View>(R.id.verticalDivider).apply {
                visibility = if (showMark) View.VISIBLE else View.GONE
            }
        }
    }

    interface OnPositionSelected<T> {
        fun onMarkClicked(position: T)
        fun onPositionSelected(position: T)
    }

}
