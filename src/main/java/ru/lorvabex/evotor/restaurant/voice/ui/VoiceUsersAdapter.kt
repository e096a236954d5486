/*
 * Lists users in a recycler view, showing each full name with an admin badge only on admin items,
 * and forwards row taps to the listener. setData replaces the whole list and redraws all rows.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.lorvabex.evotor.restaurant.databinding.ItemVoiceUserBinding
import ru.lorvabex.evotorhelpers.getFullName
import ru.lorvabex.helpers.replaceAll
import ru.lorvabex.helpers.interfaces.OnRecyclerViewItemClicked

class VoiceUsersAdapter(private val listener: Listener) : RecyclerView.Adapter<VoiceUsersAdapter.Holder>() {

    private val data = ArrayList<VoiceUserListItem>()

    fun setData(items: List<VoiceUserListItem>) {
        data.replaceAll(items)
        @Suppress("NotifyDataSetChanged")
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemVoiceUserBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        val holder = Holder(binding)
        // The click handler is set once per holder and reads the adapter position at tap time, so
        // it reports whichever item that row shows now. A tap while the position is NO_POSITION is
        // ignored.
        binding.root.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                listener.onRecyclerViewItemClicked(data[holder.adapterPosition])
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount(): Int = data.size

    class Holder(private val binding: ItemVoiceUserBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: VoiceUserListItem) {
            binding.textUserName.text = getFullName(item.user)
            // GONE rather than INVISIBLE, so the badge takes no space on non-admin rows.
            binding.textAdminBadge.visibility = if (item.isAdmin) View.VISIBLE else View.GONE
        }
    }

    interface Listener : OnRecyclerViewItemClicked<VoiceUserListItem>
}
