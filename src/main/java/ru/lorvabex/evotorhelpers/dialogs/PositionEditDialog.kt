/*
 * Edits the price and quantity of a single IPosition in an AlertDialog and hands back an edited
 * copy. newInstance stores the position as JSON in the fragment arguments, and the lazy position
 * property reads it back. validate or the remove button then change that copy, and makeResult
 * serializes it into the Intent passed to callbackListener, from which callers read it with
 * getPosition. While the user types, the text watcher recomputes the "price x quantity" and total
 * lines from both edit fields.
 */
package ru.lorvabex.evotorhelpers.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import java.math.RoundingMode
import ru.evotor.framework.inventory.ProductType
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.interfaces.IPosition
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.formatDecimal
import ru.lorvabex.helpers.formatPrice
import ru.lorvabex.helpers.showKeyboard
import ru.lorvabex.helpers.dialogs.BaseDialogFragment

class PositionEditDialog : BaseDialogFragment() {
    companion object {
        private const val ARG_POSITION = "ARG_POSITION"
        private const val ARG_ALLOW_PRICE_EDIT = "ARG_ALLOW_PRICE_EDIT"

        /**
         * The position is copied into a PositionWrapper before Gson serializes it, so only the
         * fields the wrapper copies go into the arguments. Price editing defaults to off.
         */
        fun newInstance(position: IPosition, allowEditPrice: Boolean = false): PositionEditDialog {
            return PositionEditDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_POSITION, Serializer.GSON.toJson(PositionWrapper(position)))
                    putBoolean(ARG_ALLOW_PRICE_EDIT, allowEditPrice)
                }
            }
        }

        /**
         * Reads the same ARG_POSITION extra that makeResult writes. A missing extra makes fromJson
         * return null, which is turned into a RuntimeException.
         */
        fun getPosition(intent: Intent): IPosition {
            return Serializer.GSON.fromJson<PositionWrapper>(
                intent.getStringExtra(ARG_POSITION), object : TypeToken<PositionWrapper>() {}.type
            ) ?: throw RuntimeException("Отсутствует позиция в ${intent.extras}")
        }

        private fun makeResult(position: PositionWrapper): Intent {
            return Intent().apply {
                putExtra(ARG_POSITION, Serializer.GSON.toJson(position))
            }
        }
    }

    /**
     * Inflated once, so every findViewById call below works on the same view tree. It throws if
     * the fragment has no activity.
     */
    private val rootView by lazy {
        activity?.layoutInflater?.inflate(R.layout.dialog_position_edit, null) ?: throw RuntimeException("Отсутствует контекст.")
    }

    /**
     * Deserialized once per dialog instance. validate and the remove button both change this one
     * copy, and makeResult then sends it back.
     */
    private val position by lazy {
        Serializer.GSON.fromJson<PositionWrapper>(
            arguments?.getString(ARG_POSITION), object : TypeToken<PositionWrapper>() {}.type
        ) ?: throw RuntimeException("Отсутствует позиция.")
    }

    /**
     * Read from the arguments on each access. If there are no arguments, the value is false.
     */
    private val allowPriceEdit: Boolean get() = arguments?.getBoolean(ARG_ALLOW_PRICE_EDIT) ?: false

    // Refreshes the price x quantity line and the total while the fields are edited
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        // Both edit fields share this watcher and both are parsed again on every change. If either
        // value is not a positive number, it returns and the old preview stays. Example: price
        // "10.005" becomes 10.01 and quantity "1.5" with precision 3 becomes 1.500, so the total
        // 15.015 rounds HALF_UP to 15.02.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val price =
                rootView.findViewById<EditText>(R.id.editPrice).text.toString().toBigDecimalOrNull()?.setScale(
                    2, RoundingMode.HALF_UP
                )?.takeIf { it > BigDecimal.ZERO } ?: return
            val quantity =
                rootView.findViewById<EditText>(R.id.editQuantity).text.toString().toBigDecimalOrNull()?.setScale(
                    position.measurePrecision, RoundingMode.HALF_UP
                )?.takeIf { it > BigDecimal.ZERO } ?: return
            val total = price.multiply(quantity).setScale(2, RoundingMode.HALF_UP)
            rootView.findViewById<TextView>(R.id.textPriceQuantity).text = price.formatPrice() + " x " + quantity.formatDecimal(
                position.measurePrecision
            )
            rootView.findViewById<TextView>(R.id.textTotal).text = total.formatCurrencySymbol()
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * The edit fields are filled before the watcher is attached, so this initial setText does not
     * start a recalculation.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(activity).setView(
        rootView
    ).create().apply {
        rootView.findViewById<TextView>(R.id.textName).text = position.name
        rootView.findViewById<TextView>(R.id.textPriceQuantity).text = position.priceWithDiscount.formatPrice(
        ) + " x " + position.quantity.formatDecimal(position.measurePrecision)
        rootView.findViewById<TextView>(R.id.textTotal).text = position.totalWithDiscounts.formatCurrencySymbol()
        // toPlainString keeps exponent notation such as 1E+2 out of the field.
        rootView.findViewById<EditText>(R.id.editPrice).setText(position.priceWithDiscount.toPlainString())
        rootView.findViewById<EditText>(R.id.editQuantity).setText(
            position.quantity.formatDecimal(
                position.measurePrecision
            )
        )
        rootView.findViewById<EditText>(R.id.editPrice).addTextChangedListener(textWatcher)
        rootView.findViewById<EditText>(R.id.editQuantity).addTextChangedListener(textWatcher)
        // compareTo is used so that a zero price with any scale, such as 0 or 0.00, makes the
        // price field editable even when the argument forbids it.
        rootView.findViewById<EditText>(R.id.editPrice).isEnabled = allowPriceEdit || position.price.compareTo(
            BigDecimal.ZERO
        ) == 0
        rootView.findViewById<AppCompatButton>(R.id.buttonRemove).setOnClickListener {
            // Removal skips validate and reports RESULT_OK with quantity zero. Callers can only
            // tell a removal from an edit by that zero quantity.
            position.quantity = BigDecimal.ZERO
            callbackListener?.onDialogResult(this@PositionEditDialog, Activity.RESULT_OK, makeResult(position))
            dismiss()
        }
        rootView.findViewById<AppCompatButton>(R.id.buttonCancel).setOnClickListener {
            callbackListener?.onDialogResult(this@PositionEditDialog, Activity.RESULT_CANCELED, Intent())
            dismiss()
        }
        rootView.findViewById<AppCompatButton>(R.id.buttonDone).setOnClickListener {
            // On invalid input, the dialog stays open and the error is shown on the field
            // concerned.
            if (!validate()) {
                return@setOnClickListener
            }
            callbackListener?.onDialogResult(
                this@PositionEditDialog, Activity.RESULT_OK, makeResult(
                    position
                )
            )
            dismiss()
        }
        // Selecting the text and showing the keyboard wait until the dialog is shown, because the
        // field must be on screen first.
        setOnShowListener {
            rootView.findViewById<EditText>(R.id.editQuantity).selectAll()
            rootView.findViewById<EditText>(R.id.editQuantity).showKeyboard()
        }
    }

    /**
     * Old errors are cleared first. Price is checked before quantity, so only the first bad field
     * is flagged. The copy is changed only after both values pass, which means a failed check
     * leaves it as it was. Only priceWithDiscount is updated; price keeps its original value.
     */
    private fun validate(): Boolean {
        val price = rootView.findViewById<EditText>(R.id.editPrice)
        val quantity = rootView.findViewById<EditText>(R.id.editQuantity)
        price.error = null
        quantity.error = null
        val editedPrice = price.text.toString().toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)?.takeIf {
            it > BigDecimal.ZERO
        } ?: run {
            price.error = "Некорректная цена"
            price.requestFocus()
            return false
        }

        val editedQuantity = quantity.text.toString().toBigDecimalOrNull()?.setScale(
            position.measurePrecision, RoundingMode.HALF_UP
        )?.takeIf {
            it > BigDecimal.ZERO
        } ?: run {
            quantity.error = "Некорректное количество"
            quantity.requestFocus()
            return false
        }
        position.priceWithDiscount = editedPrice
        position.quantity = editedQuantity
        return true
    }

    /**
     * Copies every IPosition value when it is constructed, so later changes to the source position
     * do not reach this copy. Gson serializes these backing fields.
     */
    internal class PositionWrapper(position: IPosition) : IPosition {
        override val uuid: String = position.uuid
        override val name: String? = position.name
        override val productUuid: String? = position.productUuid
        override var price: BigDecimal = position.price
        override var priceWithDiscount: BigDecimal = position.priceWithDiscount
        override var quantity: BigDecimal = position.quantity
        override val measurePrecision: Int = position.measurePrecision
        /**
         * Sub-positions are wrapped recursively. A null list stays null instead of becoming an
         * empty list.
         */
        override val subPositions: List<PositionWrapper>? = position.subPositions?.map(::PositionWrapper)
        override var mark: String? = position.mark
        override val productType: ProductType? = position.productType
    }
}
