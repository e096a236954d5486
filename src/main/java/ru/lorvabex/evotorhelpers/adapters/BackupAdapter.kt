/*
 * Shows a list of backups in a RecyclerView, one row per backup with its formatted date, whether
 * it is stored locally or in the cloud, and its comment if it has one. setData replaces the whole
 * list and redraws every row. A tap on a row is mapped back through the holder's current position
 * to the backup, which is handed to the listener if one was given.
 */
package ru.lorvabex.evotorhelpers.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.text.SimpleDateFormat
import ru.lorvabex.evotorhelpers.BackupHelper
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.ItemBackupBinding
import ru.lorvabex.helpers.interfaces.OnRecyclerViewItemClicked

class BackupAdapter(private val listener: Listener?) :
    RecyclerView.Adapter<BackupAdapter.Holder>() {

    private val data: MutableList<BackupHelper.Backup> = mutableListOf()

    /**
     * One formatter is shared by all rows: day, full month name and 24-hour time, so a backup made
     * on 5 March at 14:30 shows as "05 March, 14:30" in an English locale.
     */
    private val dateFormat: DateFormat = SimpleDateFormat("dd MMMM, HH:mm")

    fun setData(backups: List<BackupHelper.Backup>) {
        data.clear()
        data.addAll(backups)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemBackupBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = Holder(binding)
        binding.root.setOnClickListener {
            // A holder can be tapped while it has no adapter position, for example during a layout
            // change; without this check data[-1] would throw.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                itemClicked(holder.adapterPosition)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val backup = data[position]
        holder.binding.apply {
            tvDate.text = dateFormat.format(backup.date)
            tvLocation.text = holder.binding.root.context.getString(if (backup.isLocal) R.string.locally else R.string.in_cloud)
            // A null, empty or whitespace-only comment hides the view, so the row takes no space
            // for it.
            tvComment.visibility = if (!backup.comment.isNullOrBlank()) View.VISIBLE else View.GONE
            tvComment.text = backup.comment
        }
    }

    private fun itemClicked(pos: Int) {
        val item = data[pos]
        listener?.onRecyclerViewItemClicked(item)
    }

    override fun getItemCount(): Int = data.count()

    class Holder(val binding: ItemBackupBinding) : RecyclerView.ViewHolder(binding.root)

    interface Listener: OnRecyclerViewItemClicked<BackupHelper.Backup>

}
