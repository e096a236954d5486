/*
 * Shows a fixed list of payment performers, given at construction and never changed here, one row
 * each labelled with its payment system's user description. A tapped row's performer is passed to
 * the listener if one was given.
 */
package ru.lorvabex.evotorhelpers.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.evotor.framework.component.PaymentPerformer
import ru.lorvabex.evotorhelpers.databinding.ItemPaymentSystemBinding
import ru.lorvabex.helpers.interfaces.OnRecyclerViewItemClicked

class PaymentSystemsAdapter(private val listener: Listener?, private val data: List<PaymentPerformer>) : RecyclerView.Adapter<PaymentSystemsAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemPaymentSystemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = Holder(binding)
        binding.root.setOnClickListener {
            // Skips taps that arrive while the holder has no adapter position, which would
            // otherwise index data with -1.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                itemClicked(holder.adapterPosition)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = data[position]
        holder.binding.apply {
            // A performer without a payment system sets the text to null, which leaves the row
            // blank.
            textViewName.text = item.paymentSystem?.userDescription
        }
    }

    private fun itemClicked(pos: Int) {
        val item = data[pos]
        listener?.onRecyclerViewItemClicked(item)
    }

    override fun getItemCount(): Int = data.count()

    class Holder(val binding: ItemPaymentSystemBinding) : RecyclerView.ViewHolder(binding.root)

    interface Listener: OnRecyclerViewItemClicked<PaymentPerformer>

}
