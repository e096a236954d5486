/*
 * Turns one Modificator into a PositionModificator with a user-entered name and price. newInstance
 * stores the modifier as Gson JSON in the arguments, and the lazy modificator property parses it
 * back on first use. The save button validates both fields and builds the PositionModificator with
 * the price rounded to two places. It hands this to the callback listener as JSON inside an
 * Intent's extras, then dismisses. Result.toBundle and Result.fromBundle are the two sides of that
 * packing and share one extra key.
 */
package ru.lorvabex.evotor.restaurant.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import java.math.BigDecimal
import java.math.RoundingMode
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.data.PositionModificator
import ru.lorvabex.helpers.dialogs.BaseDialogFragment

/**
 * Ввод названия и цены модификатора без фиксированной цены или с правом правки; результат
 * уходит в onDialogResult цели как [Result].
 */
class ModificatorEditDialog : BaseDialogFragment() {

    /**
     * Both directions use the same GSON instance and key, so a receiver reads the extras back with
     * fromBundle to get the object.
     */
    class Result(val positionModificator: PositionModificator) {
        fun toBundle() = bundleOf(EXTRA_POSITION_MODIFICATOR to ServerAPI.GSON.toJson(positionModificator))

        companion object {
            // Throws IllegalArgumentException when the bundle is null or lacks the key, with the
            // bundle included in the message.
            fun fromBundle(bundle: Bundle?): Result = Result(
                ServerAPI.GSON.fromJson(
                    requireNotNull(bundle?.getString(EXTRA_POSITION_MODIFICATOR)) { "Отсутствует модификатор в $bundle" },
                    PositionModificator::class.java
                )
            )
        }
    }

    /**
     * Parsed on first access in onCreateDialog. A dialog created without newInstance has no
     * argument and fails there through requireNotNull.
     */
    private val modificator: Modificator by lazy {
        ServerAPI.GSON.fromJson(requireNotNull(arguments?.getString(ARG_MODIFICATOR)), Modificator::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = requireActivity().layoutInflater.inflate(R.layout.dialog_modificator_edit, null)
        val etName = rootView.findViewById<EditText>(R.id.et_name)
        val etPrice = rootView.findViewById<EditText>(R.id.et_price)
        rootView.findViewById<TextView>(R.id.tv_name).text = modificator.name
        etName.setText(modificator.name)
        // The name field is locked unless the modifier is editable, but the current name is still
        // shown and submitted either way.
        etName.isEnabled = modificator.isEditable
        // A null price leaves the field empty, which save rejects until a number is typed.
        etPrice.setText(modificator.price?.toPlainString().orEmpty())

        rootView.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
        rootView.findViewById<Button>(R.id.btn_save).setOnClickListener {
            // Accepts a comma as the decimal separator: " 12,5 " trims to "12,5", becomes "12.5"
            // and parses to 12.5. Text that is not a number gives null.
            val price = etPrice.text.toString().trim().replace(',', '.').toBigDecimalOrNull()
            val name = etName.text.toString().trim()
            when {
                // The price is checked first, so when both fields are wrong only the price shows
                // an error. Zero is accepted; negative values are not.
                price == null || price < BigDecimal.ZERO -> etPrice.error = getString(R.string.error_wrong_value)
                name.isEmpty() -> etName.error = getString(R.string.error_wrong_value)
                else -> {
                    // The price is rounded half-up to two places: 12.345 becomes 12.35 and 12.5
                    // becomes 12.50.
                    val result = Result(
                        PositionModificator(
                            modificator.uuid,
                            modificator.getProduct(requireContext()),
                            name,
                            price.setScale(2, RoundingMode.HALF_UP)
                        )
                    )
                    // With no callback listener the result goes nowhere, but the dialog still
                    // closes.
                    callbackListener?.onDialogResult(this, Activity.RESULT_OK, Intent().putExtras(result.toBundle()))
                    dismiss()
                }
            }
        }

        // The window is asked to show the soft keyboard as soon as the dialog appears, so typing
        // can start at once.
        return AlertDialog.Builder(activity).setView(rootView).create().apply {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }

    companion object {
        private const val ARG_MODIFICATOR = "ARG_MODIFICATOR"
        private const val EXTRA_POSITION_MODIFICATOR = "EXTRA_POSITION_MODIFICATOR"

        /**
         * The modifier travels as a JSON string so it survives the fragment being recreated from
         * its arguments.
         */
        fun newInstance(modificator: Modificator): ModificatorEditDialog = ModificatorEditDialog().apply {
            arguments = bundleOf(ARG_MODIFICATOR to ServerAPI.GSON.toJson(modificator))
        }
    }
}
