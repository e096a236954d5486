/*
 * A ListView adapter that lists positions by name and supports search. sourceData stays fixed
 * while data holds the list currently shown. Each filter pass searches the full source through
 * searchByNameCodeBarcode, so widening a query brings earlier matches back. Positions passed to
 * getItem refer to the filtered list.
 */
package ru.lorvabex.evotorhelpers.mark

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import ru.lorvabex.evotorhelpers.databinding.ItemSelectPositionBinding

class SelectMarkAdapter(
    private val sourceData: List<ScanMarkActivity.Position>,
) : BaseAdapter(), Filterable {

    private var data: List<ScanMarkActivity.Position> = sourceData

    override fun getCount(): Int = data.size
    override fun getItem(position: Int): ScanMarkActivity.Position = data[position]
    /**
     * The id is the index in the current filtered list, so it changes after each filter pass.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A new row stores its binding in the view tag, and recycled rows read it back instead of
        // inflating again.
        val binding = if (convertView == null) {
            (ItemSelectPositionBinding.inflate(LayoutInflater.from(parent?.context), parent, false))
                .also { it.root.tag = it }
        } else {
            convertView.tag as ItemSelectPositionBinding
        }

        val item = getItem(position)
        binding.productNameTextView.text = item.namePosition
        return binding.root
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this method on a worker thread and then delivers its result to
             * publishResults on the main thread.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filtered = ScanMarkActivity.Position.searchByNameCodeBarcode(constraint, sourceData = sourceData)
                return FilterResults().also {
                    it.count = filtered.size
                    it.values = filtered
                }
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Replacing data and then notifying makes the ListView read the new count and
                // rows.
                data = results?.values as List<ScanMarkActivity.Position>
                notifyDataSetChanged()
            }
        }
    }
}
