/*
 * Shows a dialog for editing the quantity of an order position and, when the product has no price,
 * its price; the position arrives as JSON in the fragment arguments and is rebuilt into an object
 * the dialog changes. Text watchers on the quantity and price fields parse each edit, round it and
 * write it into that object, then redraw the price-times-quantity line and the total. For products
 * not measured in "шт", a background task can read the scales, either on tapping the icon or
 * repeatedly when automatic weighing is on, and writes the weight into the quantity field so it
 * goes through the same watcher. Saving checks the input, rounds the quantity, hands the position
 * to onSaveResult and closes the dialog, so instances need the arguments that newInstance sets.
 */
package ru.lorvabex.evotor.restaurant.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.devices.commons.exception.DeviceServiceException
import ru.evotor.devices.commons.exception.ServiceNotConnectedException
import ru.evotor.devices.commons.scales.Weight
import ru.evotor.framework.calculator.MoneyCalculator
import ru.evotor.framework.inventory.InventoryApi
import ru.evotor.framework.inventory.ProductItem
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.formatDecimal
import ru.lorvabex.helpers.getBigDecimalOrNull
import ru.lorvabex.helpers.isZero

class PositionEditDialog : DialogFragment(), TextView.OnEditorActionListener, View.OnClickListener {
    /**
     * Set by the caller after creation; if it is still null, save still closes the dialog and the
     * edited position is dropped.
     */
    var onSaveResult: OnSaveResult? = null

    /**
     * Rebuilt once from the JSON argument; edits made here reach the caller only through
     * onSaveResult, and a missing argument throws on first access.
     */
    private val orderPosition by lazy {
        arguments?.getString(ARG_POSITION)?.let { json ->
            OrderPosition(JSONObject(json))
        }
            ?: throw RuntimeException("Отсутствует позиция в $arguments")
    }

    /**
     * Null when the position has no productUuid, the lookup finds nothing, or the item is not a
     * ProductItem.Product; then weighing and keyboard setup are skipped, save does not re-round,
     * and setNewQuantity falls back to three decimals.
     */
    private val product by lazy {
        orderPosition.productUuid?.let { InventoryApi.getProductByUuid(requireContext(), it) } as? ProductItem.Product
    }

    /**
     * Inflated once and shared by the dialog, onStart, the watchers and ScalesTask, so every
     * findViewById goes to the same view tree.
     */
    private val rootView by lazy { LayoutInflater.from(requireContext()).inflate(R.layout.dialog_order_position_edit, null) }
    /**
     * Both flags read as false when no arguments are set.
     */
    private val allowQuantityEdit
        get() = arguments?.getBoolean(ARG_ALLOW_QUANTITY_EDIT) ?: false
    private val shouldRestrictPrintedQuantityEdits
        get() = arguments?.getBoolean(ARG_SHOULD_RESTRICT_PRINTED_QUANTITY) ?: false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val tvName = rootView.findViewById<TextView>(R.id.tv_name).apply { isSelected = true }
        val btnCancel = rootView.findViewById<Button>(R.id.btn_cancel)
        val btnSave = rootView.findViewById<Button>(R.id.btn_save)

        val quantityEdit = rootView.findViewById<EditText>(R.id.et_quantity)

        quantityEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Clears the error that checkInput may have set as soon as the user edits; text
                // that getBigDecimalOrNull cannot parse leaves the position unchanged.
                rootView.findViewById<EditText>(R.id.et_quantity).error = null
                val t = rootView.findViewById<EditText>(R.id.et_quantity)
                getBigDecimalOrNull(t)?.let { setNewQuantity(it) }
            }
        })

        val price = rootView.findViewById<EditText>(R.id.et_price).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val t = rootView.findViewById<EditText>(R.id.et_price)

                    getBigDecimalOrNull(t)?.let { setNewPrice(it) }
                }
            })
        }
        rootView.findViewById<ImageView>(R.id.iv_get_weight).setOnClickListener(this)

        tvName.text = orderPosition.productName
        // The watcher is already attached, so this fires setNewQuantity: with measure precision 0,
        // a stored 1.5 becomes 2 and the summary is drawn before the dialog shows.
        quantityEdit.setText((orderPosition.quantity.toPlainString()))
        quantityEdit.setOnEditorActionListener(this)
        quantityEdit.isEnabled = allowQuantityEdit

        btnCancel.setOnClickListener { dismiss() }
        btnSave.setOnClickListener { save() }

        builder.setView(rootView)

        return builder.create().apply {
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

            if (product != null) {
                // With automatic weighing on, the task starts at once and the manual icon is
                // hidden; otherwise the icon is shown for a manual read.
                if (product?.measure?.name.equals("шт", true).not()) {
                    if (SettingsHelper.isAutoGetWeight(requireContext())) {
                        ScalesTask().execute()
                        rootView.findViewById<ImageView>(R.id.iv_get_weight).visibility = View.GONE
                    } else {
                        rootView.findViewById<ImageView>(R.id.iv_get_weight).visibility = View.VISIBLE
                    }
                }
                // Precision 0 allows only whole numbers on the keyboard; any other precision also
                // allows a decimal point.
                if (product?.measure?.precision == 0) {
                    rootView.findViewById<EditText>(R.id.et_quantity).inputType = InputType.TYPE_CLASS_NUMBER
                } else {
                    rootView.findViewById<EditText>(R.id.et_quantity).inputType =
                        InputType.TYPE_CLASS_NUMBER
                        .or(InputType.TYPE_NUMBER_FLAG_DECIMAL)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The price field is shown only when the product is unknown, has a null price, or has a
        // zero price, so priced products cannot be repriced here.
        val priceZero = if (product != null && product?.price != null) product!!.price.isZero else true

        rootView.findViewById<TextView>(R.id.textPrice).visibility = if (priceZero) View.VISIBLE else View.GONE
        rootView.findViewById<EditText>(R.id.et_price).visibility = if (priceZero) View.VISIBLE else View.GONE
        // Filling the price in onStart triggers setNewPrice, which also resets the discounted
        // price to the same value, so the discounted price is restored afterwards.
        val priceWithDiscount = orderPosition.productPriceWithDiscount
        rootView.findViewById<EditText>(R.id.et_price).setText(orderPosition.productPrice.toPlainString())
        orderPosition.productPriceWithDiscount = priceWithDiscount
    }

    override fun onClick(v: View) {
        if (v.id == R.id.iv_get_weight) {
            ScalesTask().execute()
        }
    }

    @Suppress("DEPRECATION")
    private inner class ScalesTask : AsyncTask<Void, Void, Any?>() {

        /**
         * Returns a Weight on success, the DeviceServiceException itself on a device error, and
         * null after a connection failure (with a toast) or any other exception.
         */
        override fun doInBackground(vararg voids: Void?): Any? {
            try {
                return DeviceServiceConnector.getScalesService().getWeight(-1)
            } catch (e: ServiceNotConnectedException) {
                LogHelper.postToastMessage(activity!!, getString(R.string.scales_error_connection), Toast.LENGTH_SHORT)
            } catch (e: DeviceServiceException) {
                return e
            } catch (e: Exception) {
                LogHelper.showException(activity!!, e)
            }
            return null
        }

        override fun onPostExecute(weight: Any?) {
            when {
                // A null result shows the icon again so the user can retry; an exception result
                // matches no branch and leaves the view as it is.
                weight == null -> rootView.findViewById<ImageView>(R.id.iv_get_weight).visibility = View.VISIBLE
                weight is Weight -> {
                    try {
                        // Grams become a three-decimal value rounded half up, for example 1234.5 g
                        // gives 1.235, and setting the text runs the quantity watcher.
                        rootView.findViewById<EditText>(R.id.et_quantity).setText(
                            weight.weightInGrams.divide(BigDecimal.valueOf(1_000), 3, BigDecimal.ROUND_HALF_UP)
                                .toPlainString()
                        )
                        // Keep polling the scales while automatic weighing is on
                        if (SettingsHelper.isAutoGetWeight(activity!!)) {
                            ScalesTask().execute()
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Rounds half up to the product's measure precision, for example 0.12345 with no product
     * becomes 0.123, then refreshes the summary.
     */
    internal fun setNewQuantity(quantity: BigDecimal) {
        orderPosition.setQuantity(
            quantity.setScale(
                product?.measure?.precision ?: 3,
                RoundingMode.HALF_UP
            )
        )
        updateView()
    }

    /**
     * Rounds to two places, so 99.999 becomes 100.00, and resets the discounted price to the new
     * price, which onStart then undoes for the initial fill.
     */
    internal fun setNewPrice(price: BigDecimal) {
        orderPosition.productPrice = price.setScale(2, RoundingMode.HALF_UP)
        orderPosition.productPriceWithDiscount = orderPosition.productPrice
        updateView()
    }

    @Suppress("DEPRECATION")
    private fun save() {
        // On invalid input the dialog stays open with the error shown on the quantity field.
        if (!checkInput()) {
            return
        }
        if (product != null) {
            // Rounds the quantity once more to the measure precision right before it is handed to
            // the callback.
            val scale = product!!.measure.precision
            orderPosition.quantity = orderPosition.quantity.setScale(scale, BigDecimal.ROUND_HALF_UP)
        }

        onSaveResult?.save(orderPosition)
        dismiss()
    }

    private fun checkInput(): Boolean {
        var isValid = true

        // Both checks always run; if both fail, the printed-quantity message replaces the zero
        // message, because it is set last.
        if (orderPosition.quantity.isZero) {
            rootView.findViewById<EditText>(R.id.et_quantity).error = getString(R.string.error_wrong_value)
            isValid = false
        }

        // When the restriction is on, the quantity may not drop below what has already been
        // printed: with 2 printed, entering 1 fails and the message shows 2 in the position's
        // precision.
        if (shouldRestrictPrintedQuantityEdits && orderPosition.quantity < orderPosition.quantityPrinted) {
            rootView.findViewById<EditText>(R.id.et_quantity).error = getString(
                R.string.position_printed_quantity_limit,
                orderPosition.quantityPrinted.formatDecimal(orderPosition.measurePrecision)
            )
            isValid = false
        }

        return isValid
    }

    private fun updateView() {
        // Shows the price with two decimals times the quantity in the position's precision, for
        // example "150.00 * 1.235".
        rootView.findViewById<TextView>(R.id.tv_price).text =
            "${orderPosition.productPrice.formatDecimal(2)} * ${orderPosition.quantity.formatDecimal(
                orderPosition.measurePrecision
            )}"
        // The total comes from MoneyCalculator.multiply on the same two values and is formatted
        // with the currency symbol.
        rootView.findViewById<TextView>(R.id.tv_total).text =
            MoneyCalculator.multiply(orderPosition.productPrice, orderPosition.quantity).formatCurrencySymbol()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The keyboard's Done action saves the same way the Save button does.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            save()
        }
        // Returning false means the event is not consumed, so the default editor handling still
        // runs after save.
        return false
    }

    /**
     * A fun interface, so the caller can assign a lambda to onSaveResult.
     */
    fun interface OnSaveResult {
        fun save(orderPosition: OrderPosition)
    }

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"
        private const val ARG_ALLOW_QUANTITY_EDIT = "ARG_ALLOW_QUANTITY_EDIT"
        private const val ARG_SHOULD_RESTRICT_PRINTED_QUANTITY = "ARG_SHOULD_RESTRICT_PRINTED_QUANTITY"

        @JvmStatic
        fun newInstance(
            position: OrderPosition,
            allowEditQuantity: Boolean,
            shouldRestrictPrintedQuantityEdits: Boolean
        ) =
            PositionEditDialog().apply {
                // The position travels as a JSON string in the arguments bundle, so the fragment
                // can be recreated from it and orderPosition can rebuild it.
                arguments = Bundle().apply {
                    putString(ARG_POSITION, position.toJson().toString())
                    putBoolean(ARG_ALLOW_QUANTITY_EDIT, allowEditQuantity)
                    putBoolean(ARG_SHOULD_RESTRICT_PRINTED_QUANTITY, shouldRestrictPrintedQuantityEdits)
                }
            }
    }
}
