/*
 * Lists the logged actions between two chosen days and counts how many distinct orders they touch.
 * The two Calendar fields hold the selected days. resetFilter sets both to today and clears the
 * dangerous-only box, and every filter change (a picked date, a toggled box, a reset) calls load.
 * load widens the days to a full-day range, queries the actions database and fills the adapter and
 * the summary line. onViewCreated only resets; the first load comes from onResume.
 */
package ru.lorvabex.evotor.restaurant.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.Calendar
import java.util.Date
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.adapters.ActionsAdapter
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.databinding.FragmentReportsBinding
import ru.lorvabex.helpers.FormatHelper
import ru.lorvabex.helpers.LogHelper

/**
 * Журнал операций: действия с заказами за выбранный период, при желании только опасные.
 */
class ReportsFragment : Fragment() {

    private var _binding: FragmentReportsBinding? = null
    private val binding get() = _binding!!

    /**
     * Held for the fragment's lifetime, not the view's, so the same adapter is attached again to
     * each new RecyclerView.
     */
    private val actionsAdapter: ActionsAdapter by lazy { ActionsAdapter(requireContext(), null) }

    // Period start (00:00) and end (23:59:59.999) of the chosen days
    private val dateFrom: Calendar = Calendar.getInstance()
    /**
     * Both keep whatever time of day they carry; only the date part matters, because load
     * truncates it.
     */
    private val dateTo: Calendar = Calendar.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentReportsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.rvActions.layoutManager = LinearLayoutManager(requireContext())
        binding.rvActions.adapter = actionsAdapter
        binding.rvActions.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

        binding.tvDateFrom.setOnClickListener { pickDate(dateFrom) }
        binding.tvDateTo.setOnClickListener { pickDate(dateTo) }
        // This listener is set before resetFilter runs, so unchecking a checked box there also
        // goes through it.
        binding.cbDangerousOnly.setOnCheckedChangeListener { _, _ -> load() }
        binding.btnReset.setOnClickListener {
            resetFilter()
            load()
        }
        resetFilter()
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun resetFilter() {
        val today = Calendar.getInstance()
        dateFrom.time = today.time
        dateTo.time = today.time
        // Changing isChecked from true to false fires the listener above and reloads; if the box
        // was already clear, nothing fires.
        binding.cbDangerousOnly.isChecked = false
    }

    private fun pickDate(calendar: Calendar) {
        DatePickerDialog(requireContext(), { _, year, month, day ->
            calendar.set(year, month, day)
            load()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun load() {
        // The picker or the checkbox may fire when no view exists; returning here skips the work.
        // The local binding also shadows the throwing accessor.
        val binding = _binding ?: return
        val from = startOfDay(dateFrom)
        // The end is the last millisecond of the chosen day: midnight plus 86 400 000 − 1 ms gives
        // 23:59:59.999.
        val to = Date(startOfDay(dateTo).time + DAY_MILLIS - 1)
        binding.tvDateFrom.text = getString(R.string.reports_date_from, FormatHelper.FORMAT_DATE.format(from))
        binding.tvDateTo.text = getString(R.string.reports_date_to, FormatHelper.FORMAT_DATE.format(to))
        val actions = try {
            // Any failure is shown to the user, and the list is emptied rather than left showing
            // the previous result.
            Action.selectFilter(ActionsDBHelper.getInstance(requireContext()).writableDatabase, from, to, binding.cbDangerousOnly.isChecked)
        } catch (e: Exception) {
            LogHelper.showException(requireContext(), e)
            emptyList()
        }
        actionsAdapter.setData(actions)
        // The first number counts distinct order UUIDs and the second counts actions: three
        // actions on two orders give 2 and 3.
        binding.tvOrdersCount.text = getString(
            R.string.reports_orders_count,
            actions.map { it.orderUuid }.distinct().size,
            actions.size
        )
    }

    /**
     * Works on a clone so the selected Calendar fields keep their own time of day.
     */
    private fun startOfDay(calendar: Calendar): Date {
        return (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
    }

    companion object {
        /**
         * One day in milliseconds, 86 400 000.
         */
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000
    }
}
