/*
 * Shows each child of the given ViewGroup as a row in a RecyclerView. It reads the group live, so
 * a row's position is the child's index and no copy is kept. Tapping a row's name passes the child
 * to viewClickListener. The edit button marks that row as the only selected one, recolours the old
 * and new rows and asks the callback to edit the child. The delete button only reports the
 * position; deleteView removes the child from the group and keeps the selected index pointing at
 * the same child.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.ItemPrinterElementBinding

class ViewAdapter(
    context: Context,
    private val group: ViewGroup,
    private val viewClickListener: View.OnClickListener
) : RecyclerView.Adapter<ViewAdapter.ElementHolder>() {
    /**
     * Index of the selected child, or NO_POSITION when no row is selected.
     */
    private var viewHolderSelectedPosition = RecyclerView.NO_POSITION
    private var callBack: OnViewAdapterCallBack? = null
    private val backGroundDefaultColor = context.resources.getColor(R.color.colorGray200, null)
    private val backGroundSelectedColor =
        context.resources.getColor(android.R.color.holo_green_light, null)
    private var onDeleteViewClickListener: OnDeleteViewClickListener? = null

    interface OnViewAdapterCallBack {
        fun onViewEdit(view: View)
        fun onViewSelectedDelete()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ElementHolder {
        return ElementHolder(
            ItemPrinterElementBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
        )
    }

    override fun onBindViewHolder(
        holder: ElementHolder,
        position: Int
    ) {
        val element = group.getChildAt(position)
        holder.setView(element)
    }

    override fun getItemCount(): Int {
        return group.childCount
    }

    fun getItem(position: Int): View {
        return group.getChildAt(position)
    }

    inner class ElementHolder(private val binding: ItemPrinterElementBinding) :
        RecyclerView.ViewHolder(binding.root), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
            binding.textViewElementName.setOnClickListener(this)
            binding.imageButtonEdit.setOnClickListener(this)
            binding.imageButtonDelete.setOnClickListener(this)
        }

        private var element: View? = null


        fun setView(view: View) {
            element = view
            // The row label is the child's toString() text, and its background shows whether this
            // row is the selected one.
            binding.textViewElementName.text = element.toString()
            binding.textViewElementName.setBackgroundColor(
                if (adapterPosition == viewHolderSelectedPosition) backGroundSelectedColor else backGroundDefaultColor
            )
        }

        override fun onClick(v: View) {
            if (v == binding.textViewElementName) {
                viewClickListener.onClick(element)
            } else if (v == binding.imageButtonEdit) {
                // Both the old and the new row are redrawn so only one row stays green; the edit
                // callback fires even when the row was already selected.
                if (viewHolderSelectedPosition != adapterPosition) {
                    val oldPosition = viewHolderSelectedPosition
                    viewHolderSelectedPosition = adapterPosition
                    notifyItemChanged(oldPosition)
                    notifyItemChanged(viewHolderSelectedPosition)
                }
                element?.let { callBack?.onViewEdit(it) }
            } else if (v == binding.imageButtonDelete && adapterPosition != RecyclerView.NO_POSITION) {
                onDeleteViewClickListener?.onDeleteViewClick(adapterPosition)
            }
        }
    }

    fun deleteView(element: View) {
        val position = getPosition(element)
        if (position != null) {
            // Deleting the selected child clears the selection and tells the callback.
            if (viewHolderSelectedPosition == position) {
                viewHolderSelectedPosition = RecyclerView.NO_POSITION
                if (callBack != null) {
                    callBack!!.onViewSelectedDelete()
                }
            } else {
                // A selection after the deleted child moves down by one so it follows the same
                // child; for example, with 5 selected and 2 deleted the selection becomes 4, and
                // rows 5 and 4 are redrawn.
                if (viewHolderSelectedPosition > position) {
                    viewHolderSelectedPosition--
                }
                notifyItemChanged(viewHolderSelectedPosition + 1)
                notifyItemChanged(viewHolderSelectedPosition)
            }
            // getItemCount reads the group, so the child must leave the group before
            // notifyItemRemoved for the item counts to agree.
            group.removeView(element)
            notifyItemRemoved(position)
        }
    }

    /**
     * Matches by identity rather than equals, and returns null when the view is not a child, in
     * which case deleteView does nothing.
     */
    private fun getPosition(element: View): Int? {
        for (i in 0 until group.childCount) {
            if (group.getChildAt(i) === element) {
                return i
            }
        }
        return null
    }

    fun setCallBack(callBack: OnViewAdapterCallBack?) {
        this.callBack = callBack
    }

    interface OnDeleteViewClickListener {
        fun onDeleteViewClick(position: Int)
    }

    fun setOnDeleteViewClickListener(onDeleteViewClickListener: OnDeleteViewClickListener?) {
        this.onDeleteViewClickListener = onDeleteViewClickListener
    }
}
