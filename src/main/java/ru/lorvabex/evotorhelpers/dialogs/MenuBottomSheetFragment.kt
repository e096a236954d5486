/*
 * Builds a list dialog whose rows come from either a string-array resource id or a list of titles.
 * It reports the tapped row to a DialogCallback as an Intent with RESULT_OK. All settings live in
 * the arguments bundle written by newInstance and are read back through getters each time the
 * dialog is created. The companion's static getters pull the position, value and payload back out
 * of that result Intent.
 */
package ru.lorvabex.evotorhelpers.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import ru.lorvabex.helpers.dialogs.DialogCallback

/**
 * Фрагмент с меню по типу списка.
 */
public class MenuBottomSheetFragment : BaseBottomSheetFragment() {

    private val mTitle: String?
        get() = arguments?.getString(ARG_TITLE)

    private val mPayload: String?
        get() = arguments?.getString(ARG_PAYLOAD)

    /**
     * @see R.array
     */
    private val arrayId: Int?
        get() = arguments?.takeIf { args -> args.containsKey(ARG_ARRAY_ID) }?.getInt(ARG_ARRAY_ID)

    private val mValues: Array<String>?
        get() = arguments?.getStringArray(ARG_ARRAY_VALUES)

    private val mTitles: Array<String>?
        get() = arguments?.getStringArray(ARG_ARRAY_TITLE)

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(mTitle)
        // The same listener serves both row sources. which is the tapped row index, and the
        // payload is echoed back so the receiver can tell which menu answered.
        val listener = DialogInterface.OnClickListener { _, which ->
            val intent = Intent()
            intent.putExtra(ARG_PAYLOAD, mPayload)
            intent.putExtra(ARG_SELECTED_POSITION, which)
            val values = mValues
            if (values != null) {
                // A value is added only when a values array was supplied, and it is matched to the
                // row by index. Resource-id menus return only the position.
                intent.putExtra(ARG_SELECTED_VALUE, values[which])
            }
            // With no callback found, a tap just closes the dialog and the choice is dropped.
            getCallbackListener()?.onDialogResult(this, Activity.RESULT_OK, intent)
        }
        // arrayId is null unless the key was stored. The containsKey check is needed because
        // getInt returns 0 for a missing key.
        arrayId?.let { arrayId ->
            builder.setItems(arrayId, listener)
        }
        // This runs after the resource-id branch, so titles would replace resource rows if both
        // were present.
        mTitles?.let { titles ->
            builder.setItems(titles, listener)
        }
        // Cancel has no listener, so dismissing this way sends nothing to the callback.
        builder.setNegativeButton("Отмена", null)
        return builder.create()
    }

    public companion object {

        public const val ARG_SELECTED_VALUE: String = "ARG_SELECTED_VALUE"

        public const val ARG_SELECTED_POSITION: String = "ARG_SELECTED_POSITION"

        public const val ARG_PAYLOAD: String = "ARG_PAYLOAD"

        private const val ARG_TITLE = "ARG_TITLE"

        private const val ARG_ARRAY_VALUES = "ARG_ARRAY_VALUES"

        private const val ARG_ARRAY_TITLE = "ARG_ARRAY_TITLE"

        private const val ARG_ARRAY_ID = "ARG_ARRAY_ID"

        public fun newInstance(title: String?, payload: String?, arrayId: Int): MenuBottomSheetFragment {
            return MenuBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_PAYLOAD, payload)
                    putInt(ARG_ARRAY_ID, arrayId)
                }
            }
        }

        public fun newInstance(
            title: String?,
            payload: String?,
            values: List<String>,
            titles: List<String>
        ): MenuBottomSheetFragment {
            return MenuBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_PAYLOAD, payload)
                    // values and titles are stored as parallel arrays, and row i returns
                    // values[i].
                    putStringArray(ARG_ARRAY_VALUES, values.toTypedArray())
                    putStringArray(ARG_ARRAY_TITLE, titles.toTypedArray())
                }
            }
        }

        public inline fun newInstance(payload: String, arrayId: Int): MenuBottomSheetFragment {
            // The named argument picks the overload that takes a resource id.
            return newInstance(title = null, payload, arrayId)
        }

        public inline fun newInstance(
            payload: String,
            values: List<String>,
            titles: List<String>
        ): MenuBottomSheetFragment {
            return newInstance(null, payload, values, titles)
        }

        /**
         * @param intent [Intent], полученный в [DialogCallback.onDialogResult].
         *
         * @return Индекс позиции, выбранной пользователем.
         * Либо -1, если событие не связано с [MenuBottomSheetFragment].
         */
        public fun getSelectedPosition(intent: Intent): Int {
            // Yields -1 when the extra is missing.
            return intent.getIntExtra(ARG_SELECTED_POSITION, -1)
        }

        /**
         * @param intent [Intent], полученный в [DialogCallback.onDialogResult].
         *
         * @return Значение, выбранное пользователем.
         * Либо null, если событие не связано с [MenuBottomSheetFragment].
         */
        public fun getSelectedValue(intent: Intent): String? {
            // Also null for menus built from a resource id, because no values array exists there.
            return intent.getStringExtra(ARG_SELECTED_VALUE)
        }

        public fun getPayload(intent: Intent): String? {
            // Returns the payload given to newInstance, or null if none was set.
            return intent.getStringExtra(ARG_PAYLOAD)
        }

    }

}
