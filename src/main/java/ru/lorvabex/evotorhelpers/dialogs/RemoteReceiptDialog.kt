/*
 * Shows an AlertDialog with one text field, prefilled from the value passed to newInstance, for
 * where an electronic receipt should go. The positive button is created without a listener and
 * rewired in onStart, so a press runs typeOf on the field's cleaned text and then either marks the
 * field with an error or passes the address and its type to the DialogCallback.
 * setCallbackListener must be called before the buttons are pressed, or their results reach no
 * one.
 */
package ru.lorvabex.evotorhelpers.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.widget.EditText
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import ru.lorvabex.evotorhelpers.fragments.PaymentFragment.RemoteReceiptType
import ru.lorvabex.helpers.cleanText

/**
 * Ввод адреса электронного чека: e-mail или номер телефона для SMS.
 */
class RemoteReceiptDialog : DialogFragment() {

    interface DialogCallback {
        fun callback(address: String, remoteType: RemoteReceiptType)
        fun cancel()
    }

    /**
     * Null until setCallbackListener is called; while it is null the buttons still react, but
     * nothing is reported.
     */
    private var callbackListener: DialogCallback? = null

    /**
     * Created in onCreateDialog and read later by the positive-button listener installed in
     * onStart.
     */
    private lateinit var editAddress: EditText

    fun setCallbackListener(listener: DialogCallback) {
        callbackListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        editAddress = EditText(requireContext()).apply {
            hint = "E-mail или телефон"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // With no arguments or no stored value, the field starts empty.
            setText(arguments?.getString(ARG_VALUE))
            setSelection(text.length)
        }
        // 16 dp converted to pixels, so at density 1.5 this is 24 px; the bottom edge gets no
        // padding.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val container = FrameLayout(requireContext()).apply {
            setPadding(padding, padding, padding, 0)
            addView(editAddress)
        }
        // The positive button gets a null listener here so that onStart can install one that does
        // not close the dialog.
        return AlertDialog.Builder(requireContext())
            .setTitle("Электронный чек")
            .setView(container)
            .setPositiveButton("Готово", null)
            .setNegativeButton("Отмена") { _, _ -> callbackListener?.cancel() }
            .create()
    }

    override fun onStart() {
        super.onStart()
        // Replaces the default listener so that an invalid address keeps the dialog open.
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val address = editAddress.cleanText
            val type = typeOf(address)
            // On None the dialog stays open with an error; this listener does not dismiss the
            // dialog on success either.
            if (type == RemoteReceiptType.None) {
                editAddress.error = "Укажите e-mail или номер телефона"
                editAddress.requestFocus()
            } else {
                callbackListener?.callback(address, type)
            }
        }
    }

    companion object {
        private const val ARG_VALUE = "ARG_VALUE"

        fun newInstance(value: String) = RemoteReceiptDialog().apply {
            arguments = Bundle().apply { putString(ARG_VALUE, value) }
        }

        /**
         * An address with "@" is an e-mail; otherwise a phone of 10 to 15 digits; anything else is None.
         */
        fun typeOf(address: String): RemoteReceiptType = when {
            address.contains('@') ->
                if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) RemoteReceiptType.Email else RemoteReceiptType.None
            // PHONE also accepts short numbers, so the digits are counted as well: a number
            // written with 11 digits plus spaces and a plus sign gives Sms, and one with 6 digits
            // gives None.
            Patterns.PHONE.matcher(address).matches() && address.count { it.isDigit() } in 10..15 -> RemoteReceiptType.Sms
            else -> RemoteReceiptType.None
        }
    }
}
