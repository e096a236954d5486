/*
 * A RecyclerView adapter for order positions and their marks. It keeps the full list and a
 * filtered subset produced by Position.searchByNameCodeBarcode. load replaces the full list and
 * reruns the filter, and the visible list is replaced only when the filter publishes its results.
 * Setting and checking a mark updates the matching entry in both lists. Check mode adds a checked
 * or unchecked icon to each row. The listener receives row clicks, error messages and the request
 * to switch to check mode once every position has a mark.
 */
package ru.lorvabex.evotorhelpers.mark

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.ItemPositionMarkedBinding
import ru.lorvabex.evotorhelpers.mark.ScanMarkActivity.Position
import ru.lorvabex.helpers.replaceAll
import ru.lorvabex.helpers.interfaces.OnRecyclerViewItemClicked

class MarkAdapter(
    private val listener: Listener
) :
    RecyclerView.Adapter<MarkAdapter.ViewHolder>(), Filterable {

    /**
     * When true, rows show the check icon and colour marks by their checked state.
     */
    private var displayCheckMark: Boolean = false
    private val sourceData: MutableList<Position> = mutableListOf()
    /**
     * Backs getItemCount and binding, so row indexes refer to this list, not sourceData.
     */
    private val filteredList: MutableList<Position> = mutableListOf()

    fun load(positions: List<Position>, constraint: String? = null) {
        this.sourceData.replaceAll(positions)
        // Filtering runs asynchronously, so filteredList still holds the old rows when load
        // returns.
        filter.filter(constraint)
    }

    fun setCheckMode(isCheckMode: Boolean) {
        this.displayCheckMark = isCheckMode
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemPositionMarkedBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding).apply {
            binding.root.setOnClickListener {
                // adapterPosition is -1 while the holder is detached or its position is pending,
                // and indexing with it would throw.
                if (adapterPosition == -1) return@setOnClickListener
                listener.onRecyclerViewItemClicked(filteredList[adapterPosition])
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val orderPosition = filteredList[position]
        holder.bind(orderPosition, displayCheckMark)
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    fun getPositionWithEmptyMark(): List<Position> {
        // Counts only visible rows, so a scan goes to the positions the search has left on screen.
        return filteredList.filter { it.mark.isNullOrBlank() }
    }

    fun updateMark(positionUuid: String, mark: String?) {
        // Any non-null mark already on some position, even this same one, is rejected and leaves
        // both lists unchanged. A null mark clears the mark and resets markChecked to false.
        if (
            mark != null &&
            sourceData.firstOrNull { it.mark == mark } != null
        ) {
            listener.showError("Эта марка уже добавлена")
            return
        }
        // Both lists are written so the visible row shows the change whether or not the two lists
        // share Position objects.
        sourceData.firstOrNull { it.positionUuid == positionUuid }?.apply {
            this.mark = mark
            this.markChecked = mark != null
        }
        filteredList.firstOrNull { it.positionUuid == positionUuid }?.apply {
            this.mark = mark
            this.markChecked = mark != null
        }
        // Once no position, visible or hidden by the filter, lacks a mark the listener switches
        // to check mode.
        if (sourceData.none { it.mark.isNullOrBlank() }) {
            listener.switchToMarkCheckMode()
        }
        notifyDataSetChanged()
    }

    /**
     * Marks the first position carrying this mark as checked. Because updateMark rejects duplicate
     * marks, normally at most one position matches.
     */
    fun checkMark(mark: String) {
        val positionTheoretical = sourceData.firstOrNull { it.mark == mark }
        positionTheoretical?.apply { this.markChecked = true }
        // In the filtered list only an unchecked match is updated; an already checked one is left
        // as it is.
        filteredList.firstOrNull { it.mark == mark && !it.markChecked }?.apply { markChecked = true }
        // Reports an error only when the full list has no such mark; a mark hidden by the filter
        // still counts as found.
        if (positionTheoretical == null) {
            listener.showError("Марка не найдена")
            return
        }
        notifyDataSetChanged()
    }

    class ViewHolder(private val binding: ItemPositionMarkedBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(orderPosition: Position, displayCheckMark: Boolean) {
            with(binding) {
                // Mark text colour: green when a mark exists outside check mode or is checked in
                // check mode, grey when it exists but is unchecked in check mode, and red when
                // there is no mark.
                checkedMarkLayout.visibility = if (displayCheckMark) View.VISIBLE else View.GONE
                if (displayCheckMark) {
                    checkedMarkImage.setImageDrawable(
                        root.resources.getDrawable(
                            if (orderPosition.markChecked) {
                                R.drawable.ic_mark_checked
                            } else {
                                R.drawable.ic_mark_uncheked
                            },
                            null
                        )
                    )
                }
                tvName.text = orderPosition.namePosition
                tvMark.text = orderPosition.mark ?: "не указана марка"
                val textColorId =
                    if ((orderPosition.mark != null && !displayCheckMark) || (orderPosition.mark != null && displayCheckMark && orderPosition.markChecked)) {
                        R.color.activeGreen
                    } else {
                        if (orderPosition.mark != null && displayCheckMark && !orderPosition.markChecked) {
                            R.color.disabledGrey
                        } else {
                            R.color.evotorColorRed
                        }
                    }
                ContextCompat.getColor(binding.root.context, textColorId)
                tvMark.setTextColor(binding.root.context.resources.getColor(textColorId, null))
            }
        }
    }

    private val filter = object : Filter() {
        // Filter runs this on a background thread and publishResults on the UI thread.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val data = Position.searchByNameCodeBarcode(constraint, sourceData)
            val result = FilterResults()
            result.count = data.size
            result.values = data
            return result
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The cast matches the list that performFiltering stores in values.
            filteredList.replaceAll(results.values as List<Position>)
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter {
        return filter
    }

    interface Listener : OnRecyclerViewItemClicked<Position> {
        fun switchToMarkCheckMode()
        fun showError(msg: String)
    }

    /**
     * Returns sourceData itself behind a read-only type, so callers see later changes without
     * being able to change the list through it.
     */
    val positions: List<Position>
        get() = sourceData
}
