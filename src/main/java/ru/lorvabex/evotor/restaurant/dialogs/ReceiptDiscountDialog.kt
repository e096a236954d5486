/*
 * Dialog that edits a receipt discount. newInstance stores the current discount as JSON and the
 * receipt sum as plain text. The dialog then prefills an amount field and a fixed/percent toggle,
 * and rebuilds a preview line on every keystroke or toggle change. getCurrentDiscount is the
 * single source of the edited value and clamps it by type; updateTotal and getTotal both rebuild
 * from it. Results leave only through onOk: the current discount on Done or the keyboard action,
 * null on Remove, and nothing on Cancel.
 */
package ru.lorvabex.evotor.restaurant.dialogs

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.gson.reflect.TypeToken
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.databinding.DialogReceiptDiscountEditBinding
import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.cleanText
import ru.lorvabex.helpers.showKeyboard
import java.math.BigDecimal

class ReceiptDiscountDialog : DialogFragment() {

    private var _binding: DialogReceiptDiscountEditBinding? = null
    /**
     * Throws if read before onCreateView has set _binding.
     */
    private val binding get() = _binding!!

    /**
     * Set by the caller after creation; it is a plain field, not kept in arguments, so results are
     * reported only while it holds a value.
     */
    var onOk: ((Order.Discount?) -> Unit)? = null

    /**
     * Read lazily on first use, which is the updateTotal call during onViewCreated; a missing or
     * non-numeric sum throws there.
     */
    private val receiptSum by lazy {
        arguments?.getString(KEY_RECEIPT_SUM)?.toBigDecimalOrNull()
            ?: throw IllegalArgumentException("Отсутствует сумма чека")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DialogReceiptDiscountEditBinding.inflate(inflater, container, false)
        return binding.root
    }

    private var discount: Order.Discount? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        discount = ServerAPI.GSON.fromJson(
            arguments?.getString(KEY_DISCOUNT),
            object : TypeToken<Order.Discount?>() {}.type
        )
        // With no stored discount the field starts at 0 and the toggle off, which reads as a 0
        // percent discount.
        binding.editDiscountValue.setText(discount?.value?.toPlainString() ?: "0")
        // Checked means a fixed amount and unchecked means a percent; getCurrentDiscount uses the
        // same mapping.
        binding.toggleDiscountType.isChecked = discount?.type == Order.Discount.Type.FIXED

        binding.editDiscountValue.addTextChangedListener(textWatcher)

        // The keyboard action confirms like Done, whatever action id arrives.
        binding.editDiscountValue.setOnEditorActionListener { _, _, _ ->
            onOk?.invoke(getCurrentDiscount())
            dismiss()
            return@setOnEditorActionListener true
        }

        binding.toggleDiscountType.setOnCheckedChangeListener { _, _ ->
            updateTotal()
        }
        // Fills the preview once, since the watcher was added after setText and only fires on
        // later edits.
        updateTotal()

        binding.buttonRemove.setOnClickListener {
            onOk?.invoke(null)
            dismiss()
        }
        binding.buttonCancel.setOnClickListener {
            dismiss()
        }
        binding.buttonDone.setOnClickListener {
            onOk?.invoke(getCurrentDiscount())
            dismiss()
        }

        binding.editDiscountValue.requestFocus()
        // Deferred with post so the keyboard opens and the prefilled value is selected after
        // setup; typing then replaces it.
        binding.editDiscountValue.post {
            binding.editDiscountValue.showKeyboard()
            binding.editDiscountValue.selectAll()
        }
    }

    /**
     * Shows the receipt sum alone when the field is not a number; otherwise it shows the sum, the
     * discount's string form and the total.
     */
    private fun updateTotal() {
        binding.textDescription.text = buildString {
            append(receiptSum.formatCurrencySymbol())
            getCurrentDiscount()?.let { currentDiscount ->
                append(" - $currentDiscount = ${getTotal().formatCurrencySymbol()}")
            }
        }
    }

    /**
     * Subtracts whatever the discount's calculate returns for receiptSum, and falls back to the
     * full sum when there is no discount or calculate gives null.
     */
    private fun getTotal(): BigDecimal {
        getCurrentDiscount()?.calculate(receiptSum)?.let { discountSum ->
            return receiptSum - discountSum
        }
        return receiptSum
    }


    /**
     * Initialized with the instance, so it already exists when onViewCreated registers it.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateTotal()
        }

        override fun afterTextChanged(s: Editable?) {}
    }


    /**
     * Parses the field on each call, and empty or non-numeric text yields null. Fixed values are
     * clamped to 0..receiptSum and percents to 0..100: with a sum of 500, an input of 700 becomes
     * a fixed 500, 150 percent becomes 100, and negatives become 0.
     */
    private fun getCurrentDiscount(): Order.Discount? = binding.run {
        val discountValue =
            editDiscountValue.cleanText.toBigDecimalOrNull()

        if (discountValue != null) {
            if (binding.toggleDiscountType.isChecked) {
                Order.Discount.Companion.FixedDiscount(
                    value = discountValue.coerceIn(
                        minimumValue = BigDecimal.ZERO,
                        maximumValue = receiptSum
                    )
                )
            } else {
                Order.Discount.Companion.PercentDiscount(
                    value = discountValue.coerceIn(
                        minimumValue = BigDecimal.ZERO,
                        maximumValue = BigDecimal("100")
                    )
                )
            }
        } else {
            null
        }
    }


    companion object {
        private const val KEY_RECEIPT_SUM = "ARG_RECEIPT_SUM"
        private const val KEY_DISCOUNT = "ARG_DISCOUNT"
        fun newInstance(
            discount: Order.Discount?,
            receiptSum: BigDecimal
        ): ReceiptDiscountDialog {
            return ReceiptDiscountDialog().apply {
                arguments = Bundle().apply {
                    // Both values are stored as strings so onViewCreated and receiptSum can parse
                    // them back.
                    putString(KEY_DISCOUNT, ServerAPI.GSON.toJson(discount))
                    putString(KEY_RECEIPT_SUM, receiptSum.toPlainString())
                }
            }
        }
    }
}
