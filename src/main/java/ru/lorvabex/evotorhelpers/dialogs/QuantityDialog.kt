/*
 * Asks for a quantity in an alert dialog whose minus and plus buttons step the typed value by one.
 * newInstance stores the start quantity as a string, along with the optional payload, product name
 * and delete flag, and the getters re-read these arguments on each access. "Продолжить" and
 * "Удалить" both go through setResult. setResult sends the quantity and payload to
 * callbackListener as an Intent and to parentFragmentManager under RESULT_KEY, and callers read
 * either form with getQuantity and getPayload.
 */
package ru.lorvabex.evotorhelpers.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import java.math.BigDecimal
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.helpers.dialogs.BaseDialogFragment

class QuantityDialog : BaseDialogFragment(), View.OnClickListener {

    private lateinit var editTextQuantity: EditText

    /**
     * Parsed anew from the argument string on each access, and null when no quantity argument is
     * present.
     */
    private val mQuantity: BigDecimal?
        get() = arguments?.getString(ARG_QUANTITY)?.let { BigDecimal(it) }

    private val mPayload: String?
        get() = arguments?.getString(ARG_PAYLOAD)

    private val isShowDelete: Boolean
        get() = arguments?.getBoolean(ARG_SHOW_DELETE) ?: false

    private val productName: String?
        get() = arguments?.getString(ARG_PRODUCT_NAME)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw RuntimeException("Активность не определена")

        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater ?: throw RuntimeException("Активность не определена")
        val view = inflater.inflate(R.layout.dialog_quantity, null)

        editTextQuantity = view.findViewById(R.id.editTextQuantity)
        editTextQuantity.setText(mQuantity?.toPlainString())

        view.findViewById<View>(R.id.buttonMinus).setOnClickListener(this)
        view.findViewById<View>(R.id.buttonPlus).setOnClickListener(this)

        builder.setTitle("Количество")
        builder.setView(view)
        if (!productName.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.textViewProduct).apply {
                text = productName
                visibility = View.VISIBLE
            }
        }

        builder.setNegativeButton("Отмена", null)
        // Deletion is reported as quantity zero, the same value a user can type, so the quantity
        // alone does not tell the two apart.
        if (isShowDelete) builder.setNeutralButton("Удалить") { _, _ -> setResult(BigDecimal.ZERO) }
        builder.setPositiveButton("Продолжить") { _, _ ->
            val quantity = try {
                BigDecimal(editTextQuantity.text.toString())
            } catch (e: Exception) {
                Toast.makeText(requireActivity(), "Укажите корректное число", Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }

            if (quantity < BigDecimal.ZERO) {
                Toast.makeText(requireActivity(), "Количество не должно быть отрицательным", Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }

            setResult(quantity)
        }

        return builder.create()
    }

    override fun onClick(v: View) {
        // Starts from the argument quantity and uses the typed text instead when it parses. With
        // unparsable text "abc" and a start of 3, plus gives 4.
        var quantity = mQuantity
        try {
            quantity = BigDecimal(editTextQuantity.text.toString())
        } catch (ignored: Exception) {
        }

        if (v.id == R.id.buttonMinus) quantity = quantity!!.subtract(BigDecimal.ONE)
        else if (v.id == R.id.buttonPlus) quantity = quantity!!.add(BigDecimal.ONE)

        // Clamps after the step: typed 0.5 with minus gives -0.5, which is shown as 0.
        if (quantity!! < BigDecimal.ZERO) quantity = BigDecimal.ZERO
        editTextQuantity.setText(quantity.toPlainString())
    }

    private fun setResult(quantity: BigDecimal) {
        val intent = Intent().apply {
            // Written with BigDecimal.toString(), which getQuantity parses back through the
            // BigDecimal constructor, exponent forms such as 1E+3 included.
            putExtra(ARG_QUANTITY, quantity.toString())
            if (mPayload != null) putExtra(ARG_PAYLOAD, mPayload)
        }

        callbackListener?.onDialogResult(this, Activity.RESULT_OK, intent)

        // The same values are sent a second time through the fragment result API, and this call
        // does not depend on callbackListener being set.
        val data = bundleOf(
            ARG_QUANTITY to quantity.toString(),
            ARG_PAYLOAD to mPayload
        )

        parentFragmentManager.setFragmentResult(RESULT_KEY, data)
    }

    companion object {

        const val RESULT_KEY = "QUANTITY_DIALOG_RESULT_KEY"

        private const val ARG_QUANTITY = "ARG_QUANTITY"

        private const val ARG_PAYLOAD = "ARG_PAYLOAD"

        private const val ARG_SHOW_DELETE = "ARG_SHOW_DELETE"

        private const val ARG_PRODUCT_NAME = "ARG_PRODUCT_NAME"

        @JvmStatic
        fun newInstance(quantity: BigDecimal, payload: String? = null, showDelete: Boolean = true, productName: String? = null): QuantityDialog {
            return QuantityDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_QUANTITY, quantity.toString())
                    putBoolean(ARG_SHOW_DELETE, showDelete)
                    putString(ARG_PRODUCT_NAME, productName)
                    if (payload != null) {
                        putString(ARG_PAYLOAD, payload)
                    }
                }
            }
        }

        fun getQuantity(intent: Intent): BigDecimal {
            // Throws when the Intent has no extras or the extras hold no quantity string.
            return intent.extras?.let { getQuantity(it) } ?: throw RuntimeException("Количество отсутствует в ${intent.extras}")
        }

        fun getQuantity(bundle: Bundle): BigDecimal {
            val value = bundle.getString(ARG_QUANTITY) ?: throw RuntimeException("Количество отсутствует")
            return BigDecimal(value)
        }

        fun getPayload(bundle: Bundle): String? {
            return bundle.getString(ARG_PAYLOAD)
        }

        fun getPayload(intent: Intent): String? {
            return getPayload(intent.extras ?: return null)
        }
    }
}
