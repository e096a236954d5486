/*
 * Shows a one-button message dialog whose title, message and button text live in the fragment
 * arguments, which the framework restores when it recreates the fragment. Instances must come from
 * newInstance, because the title and message getters throw if their arguments are missing. Results
 * go to the callback inherited from BaseDialogFragment: a button click reports RESULT_OK, and
 * because the click also dismisses the dialog, onDismiss then reports RESULT_CANCELED, so a
 * listener receives both codes in that order.
 */
package ru.lorvabex.helpers.dialogs

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import kotlin.jvm.JvmStatic
import ru.lorvabex.helpers.R
import ru.lorvabex.helpers.toLocalizedString

class AlertDialogFragment : BaseDialogFragment(), DialogInterface.OnClickListener {
    companion object {
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_MESSAGE = "ARG_MESSAGE"
        private const val ARG_POSITIVE_BUTTON_TEXT = "ARG_POSITIVE_BUTTON_TEXT"

        /**
         * Создает экземпляр диалога.
         * @param title заголовок.
         * @param message сообщение.
         * @param positiveButtonText текст кнопки; если не задан, используется "Закрыть".
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(title: String, message: String, positiveButtonText: String? = null): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            val args = Bundle()
            args.putString(ARG_MESSAGE, message)
            args.putString(ARG_TITLE, title)
            // The key is stored only when a text is given, so mPositiveButtonText falls back to
            // "Закрыть".
            if (positiveButtonText != null)
                args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText)
            fragment.arguments = args
            return fragment
        }

        fun showError(fragmentManager: FragmentManager, message: String, exception: Throwable? = null) {
            // With an exception, the message is followed by the localized exception text and,
            // after a blank line and a label, the exception's toString.
            val msgText = "$message" +
                    (if (exception == null) "" else
                        "\r\n${exception.toLocalizedString()}\r\n\r\nТехническая информация: $exception")
            newInstance("Ошибка", msgText).show(fragmentManager, null)
        }
    }

    /**
     * These getters reread the arguments Bundle on every access instead of caching values.
     */
    private val mTitle get() = arguments?.getString(ARG_TITLE) ?: throw  RuntimeException("Не задан заголовок.")
    private val mMessage get() = arguments?.getString(ARG_MESSAGE) ?: throw  RuntimeException("Не задано сообщение.")
    private val mPositiveButtonText get() = arguments?.getString(ARG_POSITIVE_BUTTON_TEXT) ?: "Закрыть"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(mTitle)
        alertDialogBuilder.setMessage(mMessage)
        alertDialogBuilder.setPositiveButton(mPositiveButtonText, this)

        return alertDialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        // The cast depends on onCreateDialog returning an AlertDialog, and the button is fetched
        // only after super.onStart has shown the dialog, since getButton returns null before then.
        val dialog = dialog as AlertDialog
        val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // A color of 0 makes the button background transparent.
        positive.setBackgroundColor(0)
        positive.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
    }

    override fun onClick(dialog: DialogInterface, which: Int) {

        callListener(RESULT_OK)
    }

    /**
     * Also runs after a button click, because the positive button dismisses the dialog.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callListener(RESULT_CANCELED)
    }

    private fun callListener(result: Int) {
        // With no listener the result is dropped; the empty Intent carries no extra data.
        callbackListener?.onDialogResult(this, result, Intent())
    }
}
