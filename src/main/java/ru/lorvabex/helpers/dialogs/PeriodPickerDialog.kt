/*
 * Lets the user pick a date range and hands it to the fragment's callback listener. The range
 * lives in two Calendar fields. On first creation they are filled from the arguments, and after
 * recreation from saved state, using the same keys in whole seconds. Two buttons open date pickers
 * that keep the start no later than the end, and each pick refreshes the button labels. On Apply
 * the range is passed through startOfDay and endOfDay and sent back in an Intent whose extras the
 * companion getters read.
 */
package ru.lorvabex.helpers.dialogs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.util.Calendar
import java.util.Date
import ru.lorvabex.helpers.R
import ru.lorvabex.helpers.endOfDay
import ru.lorvabex.helpers.formatBirthdate
import ru.lorvabex.helpers.startOfDay
import ru.lorvabex.helpers.timeSeconds
import ru.lorvabex.helpers.toCalendar

class PeriodPickerDialog : BaseDialogFragment() {
    companion object {
        private const val ARG_PERIOD_START = "ARG_PERIOD_START"
        private const val ARG_PERIOD_END = "ARG_PERIOD_END"

        /**
         * Dates are stored as whole seconds, so any milliseconds are dropped and come back as zero
         * when read.
         */
        fun newInstance(start: Date, end: Date): PeriodPickerDialog {
            val dialog = PeriodPickerDialog()
            val args = Bundle()
            args.putLong(ARG_PERIOD_START, start.timeSeconds)
            args.putLong(ARG_PERIOD_END, end.timeSeconds)
            dialog.arguments = args
            return dialog
        }

        /**
         * A missing start extra gives 0, which becomes the epoch rather than an error.
         */
        fun getPeriodStart(intent: Intent) =
            Date(1000L * intent.getLongExtra(ARG_PERIOD_START, 0L))

        /**
         * Unlike the start, a missing or non-positive end is treated as an error and throws.
         */
        fun getPeriodEnd(intent: Intent): Date {
            val value = intent.getLongExtra(ARG_PERIOD_END, 0L)
            if (value <= 0) throw RuntimeException("Отсутствует дата окончания периода в $intent")
            return Date(1000L * value)
        }
    }

    private lateinit var periodStart: Calendar
    private lateinit var periodEnd: Calendar

    /**
     * Inflated once per fragment instance and shared by onCreateDialog and updateView, so the
     * click listeners and the label updates act on the same views.
     */
    private val rootView: View by lazy {
        LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_period_picker, null, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Значения периода берутся из аргументов только при первом создании
        if (savedInstanceState == null) {
            periodStart = arguments?.getLong(ARG_PERIOD_START).let { Date(1000L * (it ?: 0L)).toCalendar() }
            // Bundle.getLong already returns 0 for a missing key, so the fall back to the current
            // time only happens when there are no arguments at all. In that case the start falls
            // back to the epoch.
            periodEnd = arguments?.getLong(ARG_PERIOD_END).let { Date(1000L * (it ?: System.currentTimeMillis() / 1000L)).toCalendar() }
        } else {
            periodStart = Date(1000L * savedInstanceState.getLong(ARG_PERIOD_START)).toCalendar()
            periodEnd = Date(1000L * savedInstanceState.getLong(ARG_PERIOD_END)).toCalendar()
        }
    }

    /**
     * Saving under the same keys as the arguments lets onCreate restore the range, including picks
     * that have not been applied yet.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(ARG_PERIOD_START, periodStart.time.timeSeconds)
        outState.putLong(ARG_PERIOD_END, periodEnd.time.timeSeconds)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context: Context = requireContext()

        // Fills both button labels before the dialog is shown.
        updateView()

        // Выбор начальной даты периода
        rootView.findViewById<Button>(R.id.buttonPeriodStart).setOnClickListener {
            val dlg = DatePickerDialog(
                    context,
                    DatePickerDialog.OnDateSetListener { v, year, month, day ->
                        periodStart.set(year, month, day)
                        // set(year, month, day) keeps the time of day, and comparing millis keeps
                        // start no later than end. For example, if the end is 5 March and 12 March
                        // is picked as the start, the end moves to 12 March too.
                        if (periodStart.timeInMillis > periodEnd.timeInMillis) {
                            periodEnd.timeInMillis = periodStart.timeInMillis
                        }
                        updateView()
                    },
                    periodStart[Calendar.YEAR],
                    periodStart[Calendar.MONTH],
                    periodStart[Calendar.DAY_OF_MONTH])
            dlg.show()
        }
        // Выбор конечной даты периода
        rootView.findViewById<Button>(R.id.buttonPeriodEnd).setOnClickListener {
            val dlg = DatePickerDialog(
                    context,
                    DatePickerDialog.OnDateSetListener { v, year, month, day ->
                        periodEnd.set(year, month, day)
                        // Mirrors the start rule: an end earlier than the start pulls the start
                        // back to it.
                        if (periodEnd.timeInMillis < periodStart.timeInMillis) {
                            periodStart.timeInMillis = periodEnd.timeInMillis
                        }
                        updateView()
                    },
                    periodEnd[Calendar.YEAR],
                    periodEnd[Calendar.MONTH],
                    periodEnd[Calendar.DAY_OF_MONTH])
            dlg.show()
        }

        return AlertDialog.Builder(context)
                .setView(rootView)
                .setTitle("Выберите период")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Применить") { _, _ ->
                    val callbackListener = callbackListener
                    // The listener is copied to a local so the null check smart-casts. With no
                    // listener, Apply only closes the dialog.
                    if (callbackListener != null) {
                        callbackListener.onDialogResult(this, Activity.RESULT_OK, Intent().apply {
                            // Extras use the argument keys, so getPeriodStart and getPeriodEnd
                            // read this Intent. The start goes through startOfDay and the end
                            // through endOfDay before conversion to seconds.
                            putExtra(ARG_PERIOD_START, periodStart.time.startOfDay().timeSeconds)
                            putExtra(ARG_PERIOD_END, periodEnd.time.endOfDay().timeSeconds)
                        })
                    }
                }
                .create()
    }

    /**
     * Runs at dialog creation and after every pick, and rewrites both labels from the current
     * calendars.
     */
    private fun updateView() {
        rootView.findViewById<Button>(R.id.buttonPeriodStart).text = periodStart.formatBirthdate()
        rootView.findViewById<Button>(R.id.buttonPeriodEnd).text = periodEnd.formatBirthdate()
    }

}
