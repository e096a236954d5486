/*
 * Shows a receipt in a RecyclerView from a list of ReceiptAdapterRow items passed to setData.
 * getItemViewType maps each row subtype to an int, onCreateViewHolder inflates the matching layout
 * binding and holder for that int, and onBindViewHolder checks the holder and row types again
 * before calling the holder's bind. Divider, DotSepator and SpaceDivider holders carry no data and
 * are never bound. Link rows report taps through the optional Listener, which the adapter also
 * hands to each RowLinkHolder.
 */
package ru.lorvabex.helpers.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.R
import com.google.android.material.color.MaterialColors

import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.formatPrice
import ru.lorvabex.helpers.isZero
import ru.lorvabex.helpers.replaceAll
import ru.lorvabex.helpers.databinding.RowDividerBinding
import ru.lorvabex.helpers.databinding.RowDividerDotBinding
import ru.lorvabex.helpers.databinding.RowHeaderBinding
import ru.lorvabex.helpers.databinding.RowLinkBinding
import ru.lorvabex.helpers.databinding.RowPositionBinding
import ru.lorvabex.helpers.databinding.RowSimpleBinding
import ru.lorvabex.helpers.databinding.RowSpaceBinding
import ru.lorvabex.helpers.databinding.RowTotalBinding

class ReceiptComponentAdapter(private val listener: Listener? = null): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The view type values only need to be distinct and to match the branches of
     * onCreateViewHolder; a value with no branch there throws.
     */
    companion object {
        private const val ROW_HEADER = 0
        private const val DIVIDER = 1
        private const val ROW_POSTION = 2
        private const val ROW_SIMPLE = 3
        private const val ROW_TOTAL = 4
        private const val DIVIDER_DOT = 5
        private const val ROW_LINK = 7
        private const val ROW_SPACE = 9

    }

    interface Listener {
        /**
         * Receives the command or clearCommand string of the link row that was tapped.
         */
        fun onClickCommand(command: String?)
    }


    /**
     * Backing list for every position; setData is the only place it changes.
     */
    private val data = ArrayList<ReceiptAdapterRow>()

    override fun getItemViewType(position: Int): Int {
        // Used as an expression over a sealed class, so this when must cover every subtype; a new
        // ReceiptAdapterRow subclass will not compile until it gets a view type here. The objects
        // are matched by equality, not by is.
        return when (data[position]) {
            is ReceiptAdapterRow.Header -> ROW_HEADER
            is ReceiptAdapterRow.PositionRow -> ROW_POSTION
            is ReceiptAdapterRow.Row -> ROW_SIMPLE
            ReceiptAdapterRow.Divider -> DIVIDER
            is ReceiptAdapterRow.Total -> ROW_TOTAL
            ReceiptAdapterRow.DotSepator -> DIVIDER_DOT
            is ReceiptAdapterRow.RowLink -> ROW_LINK
            ReceiptAdapterRow.SpaceDivider -> ROW_SPACE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ROW_HEADER -> {
                val binding = RowHeaderBinding.inflate(inflater, parent, false)
                HeaderReceiptHolder(binding)
            }
            ROW_POSTION -> {
                val binding = RowPositionBinding.inflate(inflater, parent, false)
                RowPositionHolder(binding)
            }
            DIVIDER -> {
                val binding = RowDividerBinding.inflate(inflater, parent, false)
                Divider(binding)
            }
            ROW_SIMPLE -> {
                val binding = RowSimpleBinding.inflate(inflater, parent, false)
                RowSimpleHolder(binding)
            }
            ROW_TOTAL -> {
                val binding = RowTotalBinding.inflate(inflater, parent, false)
                RowTotalHolder(binding)
            }

            DIVIDER_DOT -> {
                val binding = RowDividerDotBinding.inflate(inflater, parent, false)
                DotSepator(binding)
            }

            ROW_LINK -> {
                val binding = RowLinkBinding.inflate(inflater, parent, false)
                val holder = RowLinkHolder(binding, listener)
                // The position is read when the tap happens, not when the row was bound, so the
                // click goes to whatever row sits there now; NO_POSITION, seen while the holder is
                // being removed or the list is being redone, is skipped.
                holder.binding.root.setOnClickListener { holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { listener?.onClickCommand((data[it] as ReceiptAdapterRow.RowLink).command) } }
                holder
            }

            ROW_SPACE -> {
                val binding = RowSpaceBinding.inflate(inflater, parent, false)
                SpaceDivider(binding)
            }
            else -> {
                throw RuntimeException("Неизвестный вид элемента $viewType")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = this.data[position]
        // A holder and row pair that matches no branch is left as inflated; the three divider
        // holders always fall through here.
        when {
            holder is HeaderReceiptHolder && data is ReceiptAdapterRow.Header -> {
                holder.bind(data)
            }
            holder is RowPositionHolder && data is ReceiptAdapterRow.PositionRow -> {
                holder.bind(data)
            }
            holder is RowSimpleHolder && data is ReceiptAdapterRow.Row -> {
                holder.bind(data)
            }
            holder is RowTotalHolder && data is ReceiptAdapterRow.Total -> {
                holder.bind(data)
            }
            holder is RowLinkHolder && data is ReceiptAdapterRow.RowLink -> {
                holder.bind(data)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun setData(items: List<ReceiptAdapterRow>) {
        // Because this sends no finer change events, RecyclerView rebinds every visible row after
        // each call.
        data.replaceAll(items)
        notifyDataSetChanged()
    }





    class Divider(binding: RowDividerBinding): RecyclerView.ViewHolder(binding.root)

    class DotSepator(binding: RowDividerDotBinding): RecyclerView.ViewHolder(binding.root)

    class SpaceDivider(binding: RowSpaceBinding): RecyclerView.ViewHolder(binding.root)

    class HeaderReceiptHolder(private val binding: RowHeaderBinding): RecyclerView.ViewHolder(binding.root) {
        /**
         * Visibility is set on each bind because holders are recycled, so blank parts collapse and
         * a view hidden for one row shows again for the next.
         */
        fun bind(item: ReceiptAdapterRow.Header) = with(binding) {
            title.text = item.title
            title.isVisible = item.title.isNotBlank()
            subtitle.text = item.subtitle
            subtitle.isVisible = !item.subtitle.isNullOrBlank()
            text.text = item.body
            text.isVisible = !item.body.isNullOrBlank()
        }
    }

    class RowSimpleHolder(private val binding: RowSimpleBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ReceiptAdapterRow.Row) = with(binding) {
            // For a bold row, the span runs from 0, the length of the still-empty builder, to the
            // end of first, so the whole title is bold; SpannedString then gives the view an
            // unchangeable copy.
            if (item.isBold) {
                titleTv.text = SpannableStringBuilder().apply {
                    val start = this.length
                    append(item.first)
                    setSpan(StyleSpan(Typeface.BOLD), start, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }.let { SpannedString(it) }
            } else {
                // Setting plain text also drops any bold span left from a row this recycled holder
                // showed earlier.
                titleTv.text = item.first

            }
            descriptionTv.text = item.second
            // A blank second string hides the description, leaving only the title.
            descriptionTv.isVisible = item.second.isNotBlank()
        }
    }

    class RowTotalHolder(private val binding: RowTotalBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ReceiptAdapterRow.Total) = with(binding) {
            receiptTotalTv.text = item.total
        }
    }

    class RowPositionHolder(private val binding: RowPositionBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ReceiptAdapterRow.PositionRow) = with(binding) {
            // Заполняем данные
            tvName.text = item.name
            // stripTrailingZeros alone can switch to exponent form, for example 10.00 becomes
            // 1E+1; toPlainString turns that back into "10", while 1.500 shows as "1.5".
            tvQuantity.text = item.quantity.stripTrailingZeros().toPlainString()
            tvPrice.text = item.price.formatPrice()
            tvDiscount.text = item.discount.formatPrice()
            // The discount line is shown only for a non-zero discount, and is reset on every bind
            // for recycled holders.
            tvDiscount.isVisible = !item.discount.isZero
            tvTotal.text = item.total.formatCurrencySymbol()
        }
    }

    class RowLinkHolder(val binding: RowLinkBinding, private val listener: Listener?): RecyclerView.ViewHolder(binding.root) {
        /**
         * The click listeners set here capture this bind's item, so they fire with the command of
         * the row last bound to the holder.
         */
        fun bind(item: ReceiptAdapterRow.RowLink) = with(binding) {
            titleTv.text = item.title
            descriptionTv.setOnClickListener { listener?.onClickCommand(item.command) }
            binding.cleanTv.isVisible = item.clearCommand != null
            if (item.clearCommand != null) {
                binding.cleanTv.setOnClickListener { listener?.onClickCommand(item.clearCommand) }
                // start and start2 are both 0 because nothing has been appended yet, so the light
                // grey colour and the underline both cover the whole label.
                binding.cleanTv.text = SpannableStringBuilder().apply {
                    val underLineSpan = UnderlineSpan()
                    val start = this.length
                    val colorSpan = ForegroundColorSpan(Color.LTGRAY)
                    val start2 = this.length
                    append("Очистить")
                    setSpan(colorSpan, start2, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(underLineSpan, start, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            // The same span layout as the clear label, but the colour is the theme's
            // colorSecondary, resolved against the descriptionTv context, so the link follows the
            // current theme.
            descriptionTv.text = SpannableStringBuilder().apply {
                val underLineSpan = UnderlineSpan()
                val start = this.length
                val colorSpan = ForegroundColorSpan(MaterialColors.getColor(binding.descriptionTv, R.attr.colorSecondary))
                val start2 = this.length
                append(item.text)
                setSpan(colorSpan, start2, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(underLineSpan, start, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }



}
