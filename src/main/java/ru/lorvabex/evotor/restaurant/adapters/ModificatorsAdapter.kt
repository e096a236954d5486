/*
 * Lists Modificator items in a RecyclerView, showing each item's name and price, and passes the
 * tapped item back through the Listener. setData swaps the whole backing list and redraws every
 * row, so callers always pass the complete list.
 */
package ru.lorvabex.evotor.restaurant.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.databinding.ItemProductItemBinding
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.helpers.interfaces.OnRecyclerViewItemClicked
import ru.lorvabex.helpers.replaceAll

class ModificatorsAdapter constructor(
	private val listener: Listener
): RecyclerView.Adapter<ModificatorsAdapter.Holder>() {
	interface Listener: OnRecyclerViewItemClicked<Modificator>

	class Holder (private val binding: ItemProductItemBinding): RecyclerView.ViewHolder(binding.root) {
		fun bind(item: Modificator) {
			binding.tvName.text = item.name

			// A null price shows a fixed label instead of an amount formatted with
			// CURRENCY_FORMAT.
			if (item.price == null) {
				binding.tvPrice.text = "выбор цены"
			} else {
				binding.tvPrice.text = SettingsHelper.CURRENCY_FORMAT.format(item.price)
			}
		}
	}

	private val data: MutableList<Modificator> = mutableListOf()

	fun setData(new: List<Modificator>) {
		data.replaceAll(new)
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
		val binding = ItemProductItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
		val holder = Holder(binding)

		binding.root.setOnClickListener {
			// The position is read when the click happens, not at bind time, so it still matches
			// the item after inserts or moves. Clicks are ignored while the holder has no adapter
			// position.
			val position = holder.adapterPosition
			if (position != RecyclerView.NO_POSITION) listener.onRecyclerViewItemClicked(data[position])
		}

		return holder
	}

	override fun onBindViewHolder(holder: Holder, position: Int) {
		holder.bind(data[position])
	}

	override fun getItemCount(): Int = data.size
}
