/*
 * Shows a two-button confirmation dialog whose title, message, button labels, request code and
 * optional payload travel in the fragment's arguments Bundle. The newInstance overloads all end in
 * the full factory. onCreate reads the stored values back into fields, and onCreateDialog builds
 * the AlertDialog from those fields, so onCreate must run first. A button press or a cancel packs
 * the request code and payload into an Intent and reports RESULT_OK or RESULT_CANCELED through
 * callbackListener. Receivers read the payload back with getPayload.
 */
package ru.lorvabex.helpers.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import ru.lorvabex.helpers.R

class YesNoDialogFragment : BaseDialogFragment(), DialogInterface.OnClickListener {

    /**
     * Set only in onCreate from the arguments, and stays 0 when there are no arguments.
     */
    var requestCode = 0
        private set
    private var mTitle: String? = null
    /**
     * Read from the arguments on each access rather than cached, so it is null when no message was
     * given.
     */
    private val mMessage: String?
        get() = arguments?.getString(ARG_MESSAGE)
    private var mPositiveButtonText: String? = null
    private var mNegativeButtonText: String? = null
    private var mPayload: String? = null

    companion object {

        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_MESSAGE = "ARG_MESSAGE"
        private const val ARG_POSITIVE_BUTTON_TEXT = "ARG_POSITIVE_BUTTON_TEXT"
        private const val ARG_NEGATIVE_BUTTON_TEXT = "ARG_NEGATIVE_BUTTON_TEXT"

        const val ARG_REQUEST_CODE = "ARG_REQUEST_CODE"
        const val ARG_PAYLOAD = "ARG_PAYLOAD"

        /**
         * With JvmOverloads, Java callers also get a (title, message) form, and the request code
         * is always 0 here.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(title: String, message: String, payload: String? = null): YesNoDialogFragment =
                newInstance(title, message, 0, payload)

        @JvmStatic
        fun newInstance(title: String, message: String, requestCode: Int, payload: String?): YesNoDialogFragment =
                newInstance(title, message, null, null, requestCode, payload)

        /**
         * Only non-null values are stored, so onCreate can tell an omitted button label by the
         * missing key and use a default instead. Example: newInstance("T", positiveButtonText =
         * "Yes") stores no negative label, so the negative button shows the text_cancel string.
         */
        @JvmStatic
        fun newInstance(title: String,
                        message: String? = null,
                        positiveButtonText: String? = null,
                        negativeButtonText: String? = null,
                        requestCode: Int = 0,
                        payload: String? = null): YesNoDialogFragment {

            val dialog = YesNoDialogFragment()
            val args = Bundle()
            if (message != null) args.putString(ARG_MESSAGE, message)
            args.putString(ARG_TITLE, title)
            if (positiveButtonText != null) args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText)
            if (negativeButtonText != null) args.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText)
            args.putInt(ARG_REQUEST_CODE, requestCode)
            if (payload != null) args.putString(ARG_PAYLOAD, payload)

            dialog.arguments = args

            return dialog
        }

        /**
         * Reads the payload from the Intent given to onDialogResult, and returns null when the
         * dialog had no payload.
         */
        fun getPayload(data: Intent): String? {
            return data.getStringExtra(ARG_PAYLOAD)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, every field stays null and requestCode stays 0.
        val args = arguments ?: return

        mTitle = args.getString(ARG_TITLE)
        mPositiveButtonText = if (args.containsKey(ARG_POSITIVE_BUTTON_TEXT))
            args.getString(ARG_POSITIVE_BUTTON_TEXT) else getString(R.string.text_continue)
        mNegativeButtonText = if (args.containsKey(ARG_NEGATIVE_BUTTON_TEXT))
            args.getString(ARG_NEGATIVE_BUTTON_TEXT) else getString(R.string.text_cancel)
        // newInstance always stores the request code, so the 0 fallback matters only for arguments
        // built some other way.
        requestCode = if (args.containsKey(ARG_REQUEST_CODE)) args.getInt(ARG_REQUEST_CODE) else 0

        if (args.containsKey(ARG_PAYLOAD)) {
            mPayload = args.getString(ARG_PAYLOAD)
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())

        builder.setTitle(mTitle)
        mMessage?.let {
            builder.setMessage(it)
        }
        // Both buttons send clicks to this fragment's onClick, which tells them apart by the which
        // value.
        builder.setPositiveButton(mPositiveButtonText, this@YesNoDialogFragment);
        builder.setNegativeButton(mNegativeButtonText, this@YesNoDialogFragment);

        return builder.create()
    }

    /**
     * A new Intent is built on each call. Only the positive and negative buttons trigger a
     * callback, and any other which value sends nothing.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity
        val data = Intent()
        data.putExtra(ARG_REQUEST_CODE, requestCode)
        mPayload?.let { data.putExtra(ARG_PAYLOAD, it) }
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                callbackListener?.onDialogResult(this, Activity.RESULT_OK, data)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                callbackListener?.onDialogResult(this, Activity.RESULT_CANCELED, data)
            }
        }
    }

    /**
     * A cancel is reported exactly like the negative button, so the listener gets RESULT_CANCELED
     * with the same request code and payload.
     */
    override fun onCancel(dialog: DialogInterface) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
        super.onCancel(dialog)
    }
}
