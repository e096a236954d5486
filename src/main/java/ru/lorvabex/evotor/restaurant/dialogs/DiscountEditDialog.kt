/*
 * Shows a dialog that edits the discount on one order position and hands the edited position back.
 * The caller builds it with newInstance, which stores the position as JSON in the arguments, and
 * the dialog then works on a copy parsed from that JSON. Each change to the text field or to the
 * discount-type spinner runs updateDiscount, which sets the copy's discounted price and refreshes
 * the total. Save or the Done key serializes the copy into an Intent for callbackListener, and the
 * caller reads it back with getPosition.
 */
package ru.lorvabex.evotor.restaurant.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.helpers.Constants
import ru.lorvabex.helpers.FormatHelper
import ru.lorvabex.helpers.dialogs.BaseDialogFragment
import java.math.BigDecimal
import java.math.RoundingMode

class DiscountEditDialog : BaseDialogFragment(),
    TextView.OnEditorActionListener, AdapterView.OnItemSelectedListener {
    /**
     * Assigned in onCreateDialog before the first updateTotal call, which dereferences it with !!.
     */
    private var tvTotal: TextView? = null

    /**
     * Parsed once from the arguments and then mutated in place, so every edit lands on this one
     * copy. It throws if the argument is missing.
     */
    private val orderPosition: OrderPosition by lazy {
        val json = arguments?.getString(ARG_POSITION)
        requireNotNull(json?.let { OrderPosition(JSONObject(it)) })
    }

    /**
     * Inflated once with no parent. updateDiscount finds the spinner through this same view.
     */
    private val rootView: View by lazy {
        requireActivity().layoutInflater.inflate(R.layout.dialog_discount_edit, null)
    }

    /**
     * The number typed in the field. It is read as a percentage or as a flat amount depending on
     * the spinner position.
     */
    internal var discount = BigDecimal.ZERO

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val tvName = rootView.findViewById<TextView>(R.id.tv_name)
        val tvPrice = rootView.findViewById<TextView>(ru.lorvabex.evotor.restaurant.android.R.id.tv_price)
        val etDiscount = rootView.findViewById<EditText>(R.id.et_quantity)
        tvTotal = rootView.findViewById(ru.lorvabex.evotor.restaurant.android.R.id.tv_total)
        val btnCancel = rootView.findViewById<Button>(R.id.btn_cancel)
        val btnSave = rootView.findViewById<Button>(R.id.btn_save)

        tvName.text = orderPosition.productName
        tvPrice.text = FormatHelper.FORMAT_CURRENCY.format(orderPosition.productPrice)

        etDiscount.setOnEditorActionListener(this)
        etDiscount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Runs on every keystroke. Empty or unparsable text, such as "1.2.3", sets the
            // discount to zero rather than keeping the last valid value.
            override fun afterTextChanged(s: Editable) {
                etDiscount.error = null
                var newDiscount: BigDecimal
                try {
                    newDiscount = if (TextUtils.isEmpty(s)) BigDecimal.ZERO else BigDecimal(s.toString())
                } catch (e: Exception) {
                    newDiscount = BigDecimal.ZERO
                }
                discount = newDiscount
                updateDiscount()

            }
        })

        // Cancel reports nothing, so the caller's own position stays as it was, because the dialog
        // only edits its parsed copy.
        btnCancel.setOnClickListener { v -> dismiss() }
        btnSave.setOnClickListener { v -> save() }

        val spinner = rootView.findViewById<Spinner>(R.id.spinnerDiscountType)
        val adapter = ArrayAdapter.createFromResource(requireContext(), R.array.discount_type,
            R.layout.item_big_spinner)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = this
        // A stored discount reopens in flat-amount mode. The spinner is set before setText, so the
        // recompute that the text watcher fires uses that mode.
        if (orderPosition.discount.compareTo(BigDecimal.ZERO) > 0) {
            spinner.setSelection(1)
            discount = orderPosition.discount
            etDiscount.setText(discount.toPlainString())
        }

        updateTotal()
        builder.setView(rootView)
        val dialog = builder.create()
        // Opens the soft keyboard together with the dialog so the amount can be typed at once.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return dialog
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            save()
        }
        // Returning false leaves the editor's default handling of the action in place.
        return false
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        updateDiscount()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Flat example: a price of 200 with a discount of 15 gives 185, and nothing clamps the result,
     * so a discount of 250 gives -50. The percentage branch scales the price by (HUNDRED −
     * discount) / HUNDRED, rounded HALF_UP to two decimals.
     */
    internal fun updateDiscount() {
        val spinner = rootView.findViewById<Spinner>(R.id.spinnerDiscountType)
        val newPrice: BigDecimal
        // position 1 subtracts a flat amount, any other position applies a percentage
        when (spinner.selectedItemPosition) {
            0 -> newPrice = orderPosition.productPrice
                .multiply(Constants.HUNDRED.subtract(discount))
                .divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP)
            1 -> newPrice = orderPosition.productPrice.subtract(discount)
            else -> newPrice = orderPosition.productPrice
                .multiply(Constants.HUNDRED.subtract(discount))
                .divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP)
        }
        orderPosition.productPriceWithDiscount = newPrice
        updateTotal()
    }

    /**
     * Reads the position's totalWithoutDocumentDiscount, which is shown after updateDiscount has
     * set the discounted price.
     */
    private fun updateTotal() {
        tvTotal!!.text = getString(
            R.string.total_text,
            FormatHelper.FORMAT_CURRENCY.format(orderPosition.totalWithoutDocumentDiscount))
    }

    /**
     * Sends RESULT_OK with the serialized copy only when a listener is set. The dialog closes
     * either way, so without a listener the edit is lost.
     */
    private fun save() {
        if (!checkInput()) return
        val listener = callbackListener
        if (listener != null) {
            val data = Intent()
                .putExtra(EXTRA_POSITION, orderPosition.toJson().toString())
            listener.onDialogResult(this, Activity.RESULT_OK, data)
        }
        dismiss()
    }

    private fun checkInput(): Boolean {
        return true
    }

    companion object {

        private val ARG_POSITION = "ARG_POSITION"
        private val EXTRA_POSITION = "EXTRA_POSITION"

        /**
         * Passes the position as a JSON string in the arguments, which are kept when the fragment
         * is recreated.
         */
        fun newInstance(orderPosition: OrderPosition): DiscountEditDialog {
            val dialog = DiscountEditDialog()
            val args = Bundle()
            args.putString(ARG_POSITION, orderPosition.toJson().toString())
            dialog.arguments = args
            return dialog
        }

        /**
         * Rebuilds the edited position from the result Intent, and throws if the extra is absent.
         */
        fun getPosition(data: Intent): OrderPosition {
            return requireNotNull(data.getStringExtra(EXTRA_POSITION)?.let { OrderPosition(JSONObject(it)) })
        }
    }
}
