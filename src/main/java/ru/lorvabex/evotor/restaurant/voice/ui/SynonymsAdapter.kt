/*
 * Shows a list of synonym strings in a RecyclerView, each row with a delete button that passes
 * that row's string to the callback given at construction. The callback does not change the
 * adapter's list, so a deletion appears only after the caller submits a new list.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.lorvabex.evotor.restaurant.databinding.ItemVoiceSynonymValueBinding

class SynonymsAdapter(
    private val onDeleteSynonym: (String) -> Unit
) : RecyclerView.Adapter<SynonymsAdapter.SynonymViewHolder>() {

    private val items = mutableListOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SynonymViewHolder {
        val binding = ItemVoiceSynonymValueBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return SynonymViewHolder(binding, onDeleteSynonym)
    }

    override fun onBindViewHolder(holder: SynonymViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Copies the strings into the adapter's own list, so later changes to the caller's list are
     * not seen until the next submit; notifyDataSetChanged rebinds every row.
     */
    fun submitSynonyms(synonyms: List<String>) {
        items.clear()
        items += synonyms
        notifyDataSetChanged()
    }

    class SynonymViewHolder(
        private val binding: ItemVoiceSynonymValueBinding,
        private val onDeleteSynonym: (String) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(synonym: String) {
            binding.textSynonymValue.text = synonym
            // The listener is replaced on every bind because holders are recycled; otherwise a
            // reused row would delete the synonym it showed before.
            binding.buttonDeleteSynonym.setOnClickListener {
                onDeleteSynonym(synonym)
            }
        }
    }
}
