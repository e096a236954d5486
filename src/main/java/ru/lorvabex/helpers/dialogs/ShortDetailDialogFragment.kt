/*
 * Shows an error dialog with a short message and a detailed one, switched by tabs. Both texts are
 * read from the arguments in onCreate. The dialog view is inflated lazily from the activity, and
 * the fragment listens to its TabLayout, swapping the text of one TextView whenever the selected
 * tab changes.
 */
package ru.lorvabex.helpers.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import ru.lorvabex.helpers.R

class ShortDetailDialogFragment : BaseDialogFragment(), TabLayout.OnTabSelectedListener {

    companion object {
        private const val ARG_SHORT_MESSAGE = "ARG_SHORT_MESSAGE"
        private const val ARG_DETAIL_MESSAGE = "ARG_DETAIL_MESSAGE"

        @JvmStatic
        fun getInstance(shortMessage: String, detailMessage: String): ShortDetailDialogFragment {
            val fragment = ShortDetailDialogFragment()
            val args = Bundle()
            args.putString(ARG_SHORT_MESSAGE, shortMessage)
            args.putString(ARG_DETAIL_MESSAGE, detailMessage)
            fragment.arguments = args
            return fragment
        }
    }

    private var shortMessage: String? = null
    private var detailMessage: String? = null

    /**
     * Throws if the fragment has no activity. The view is inflated once and reused by
     * onTabSelected.
     */
    private val rootView: View by lazy {
        val layoutInflater = activity?.layoutInflater
        layoutInflater?.inflate(R.layout.dialog_short_detail, null, false) ?: throw RuntimeException("Отсутствует контекст.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if no arguments were set. Reading on every onCreate restores
        // both messages after recreation without using saved state.
        shortMessage = requireArguments().getString(ARG_SHORT_MESSAGE)
        detailMessage = requireArguments().getString(ARG_DETAIL_MESSAGE)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Ошибка")

        val rootView = rootView.also {
            // The initial text is the short message, and later tab changes go through
            // onTabSelected.
            it.findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(this)
            it.findViewById<TextView>(R.id.textViewMessage).text = shortMessage
        }
        builder.setView(rootView)

        builder.setNeutralButton("Закрыть", null)

        return builder.create()
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Position 1 shows the detail, while any other position or a null tab shows the short
        // message.
        if (tab != null && tab.position == 1) {
            rootView.findViewById<TextView>(R.id.textViewMessage).text = detailMessage
        } else {
            rootView.findViewById<TextView>(R.id.textViewMessage).text = shortMessage
        }
    }

    /**
     * Unselecting or reselecting a tab needs no text change.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

}
