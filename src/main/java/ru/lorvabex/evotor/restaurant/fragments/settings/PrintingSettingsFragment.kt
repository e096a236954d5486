/*
 * Shows and stores the printing settings: which printer takes service tickets, receipts and
 * payments, which service-print template is used, and several print switches. onViewCreated binds
 * each spinner to an adapter and selects the rows that match the values in settingsHelper. It also
 * makes the big-font switch follow the service-printer choice. save() reads the same widgets back
 * into settingsHelper. PrintersAdapter converts between spinner positions and printer ids, so
 * getItemPosition and getItemId must stay inverse to each other. The two buttons open the external
 * driver and service-print apps only when those apps are installed.
 */
package ru.lorvabex.evotor.restaurant.fragments.settings

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import ru.lorvabex.evotor.integration.apps.ServicePrint
import ru.lorvabex.evotor.integration.devices.ReceiptPrinter
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.helpers.replaceAll

class PrintingSettingsFragment : BaseSettingsFragment() {

    companion object {

        const val TITLE = "Принтеры"

        fun newInstance(): PrintingSettingsFragment = PrintingSettingsFragment()

    }

    /**
     * The service-printer list gets the extra service-print row only when that app is installed.
     * Both adapters call requireContext lazily, so they must first be used after the fragment is
     * attached, as onViewCreated does.
     */
    private val servicePrintersAdapter: PrintersAdapter by lazy {
        PrintersAdapter(requireContext(), servicePrint = ServicePrint.isAppInstalled(requireContext()))
    }

    /**
     * One instance backs both the check and payment spinners, so both show the same printer list.
     */
    private val printersAdapter: PrintersAdapter by lazy {
        PrintersAdapter(requireContext(), false)
    }

    /**
     * The order of this array matters: the template spinner's rows follow it, and both the stored
     * option's ordinal and the saved selected position index into it.
     */
    private val servicePrintTemplateOptions by lazy {
        SettingsHelper.ServicePrintTemplateOption.values()
    }

    private val servicePrintTemplateAdapter: ArrayAdapter<String> by lazy {
        val items = servicePrintTemplateOptions.map { getString(it.displayNameRes) }
        ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_printing_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Адаптеры спинеров
        view.findViewById<Spinner>(R.id.spinner_printer_service).adapter = servicePrintersAdapter
        view.findViewById<Spinner>(R.id.spinner_printer_check).adapter = printersAdapter
        view.findViewById<Spinner>(R.id.spinner_printer_payment).adapter = printersAdapter
        view.findViewById<Spinner>(R.id.spinner_service_print_template).adapter = servicePrintTemplateAdapter

        // Установим значения
        view.findViewById<Spinner>(R.id.spinner_printer_service).setSelection(servicePrintersAdapter.getItemPosition(settingsHelper.servicePrinterId))
        view.findViewById<Spinner>(R.id.spinner_printer_check).setSelection(printersAdapter.getItemPosition(settingsHelper.checkPrinterId))
        view.findViewById<Spinner>(R.id.spinner_printer_payment).setSelection(printersAdapter.getItemPosition(settingsHelper.paymentPrinterId))
        view.findViewById<Spinner>(R.id.spinner_service_print_template).setSelection(settingsHelper.servicePrintTemplateOption.ordinal)
        // The payment spinner shows its stored printer but cannot be changed here; save still
        // writes back whatever row it holds.
        view.findViewById<Spinner>(R.id.spinner_printer_payment).isEnabled = false
        view.findViewById<SwitchCompat>(R.id.switch_auto_service_print).isChecked = settingsHelper.isAutoServicePrint
        view.findViewById<SwitchCompat>(R.id.switch_enable_receipt_reprint).isChecked = settingsHelper.isReceiptReprintEnabled
        view.findViewById<SwitchCompat>(R.id.switch_print_comment).isChecked = settingsHelper.isPrintComment
        view.findViewById<SwitchCompat>(R.id.switch_big_positions).isChecked = settingsHelper.useBigFont

        // Re-evaluates the big-font switch whenever the service printer changes, using the id of
        // the newly selected row rather than the stored setting.
        view.findViewById<Spinner>(R.id.spinner_printer_service).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                renderBigPositionsText(requireView().findViewById<Spinner>(R.id.spinner_printer_service).selectedItemId)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // Renders the initial state from the stored id before the user touches the spinner.
        renderBigPositionsText(settingsHelper.servicePrinterId)

        // display message when no driver app is installed and "open driver app" button
        view.findViewById<TextView>(R.id.tv_driver_message).visibility = if (ReceiptPrinter.isDriverInstalled(requireContext())) View.GONE else View.VISIBLE
        // The open-driver button appears only when the driver is installed, and the message above
        // appears only when it is not, so exactly one of the two is visible.
        view.findViewById<Button>(R.id.btn_open_driver).visibility = if (ReceiptPrinter.isDriverInstalled(requireContext())) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.btn_open_driver).setOnClickListener {
            openDriverSettingsActivity()
        }

        // display message when no service print app is installed  and "open service print settings"  button
        view.findViewById<TextView>(R.id.tv_service_print_message).visibility = if (ServicePrint.isAppInstalled(requireContext())) View.GONE else View.VISIBLE
        view.findViewById<Button>(R.id.btn_service_print_settings).visibility = if (ServicePrint.isAppInstalled(requireContext())) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.btn_service_print_settings).setOnClickListener {
            openServicePrintActivity()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Enables the big-font switch for EVOTOR_ID or any id above zero, so it stays disabled for
     * NO_PRINTER_ID (-3) and SERVICE_PRINT_ID (-2). The explanatory message shows only for service
     * print.
     */
    private fun renderBigPositionsText(printerId: Long) {
        val isBigEnabled = printerId == PrintersAdapter.EVOTOR_ID || printerId > 0L
        requireView().findViewById<SwitchCompat>(R.id.switch_big_positions).isEnabled = isBigEnabled
        requireView().findViewById<TextView>(R.id.tv_big_position_message).visibility = if (printerId == PrintersAdapter.SERVICE_PRINT_ID) View.VISIBLE else View.GONE
    }

    override fun save() {
        // selectedItemId comes from PrintersAdapter.getItemId, so the stored values are either one
        // of the special negative ids or a driver printer id.
        settingsHelper.servicePrinterId = requireView().findViewById<Spinner>(R.id.spinner_printer_service).selectedItemId
        settingsHelper.checkPrinterId = requireView().findViewById<Spinner>(R.id.spinner_printer_check).selectedItemId
        settingsHelper.paymentPrinterId = requireView().findViewById<Spinner>(R.id.spinner_printer_payment).selectedItemId
        settingsHelper.isAutoServicePrint = requireView().findViewById<SwitchCompat>(R.id.switch_auto_service_print).isChecked
        settingsHelper.isReceiptReprintEnabled = requireView().findViewById<SwitchCompat>(R.id.switch_enable_receipt_reprint).isChecked
        settingsHelper.isPrintComment = requireView().findViewById<SwitchCompat>(R.id.switch_print_comment).isChecked
        settingsHelper.useBigFont = requireView().findViewById<SwitchCompat>(R.id.switch_big_positions).isChecked
        // The selected position maps straight back to the enum because the template adapter was
        // built from the same values() array.
        settingsHelper.servicePrintTemplateOption = servicePrintTemplateOptions[requireView().findViewById<Spinner>(R.id.spinner_service_print_template).selectedItemPosition]
    }


    private fun openDriverSettingsActivity() {
        // Returns without doing anything if the driver is missing.
        if (!ReceiptPrinter.isDriverInstalled(requireContext())) {
            return
        }

        // Launches by explicit component, so the package and activity names must match the
        // installed app exactly.
        val intent = Intent().apply {
            component = ComponentName("ru.lorvabex.evotorserviceprinter", "ru.lorvabex.evotorserviceprinter.MainActivity")
        }
        requireActivity().startActivity(intent)
    }


    private fun openServicePrintActivity() {
        if (!ServicePrint.isAppInstalled(requireContext())) {
            return
        }
        val intent = Intent().apply {
            component = ComponentName("ru.lorvabex.evotor.serviceprint", "ru.lorvabex.evotor.serviceprint.MainActivity")
        }
        requireActivity().startActivity(intent)
    }


    /**
     * Positions are laid out as: 0 for no printer, 1 for EVOTOR_ID, 2 to n+1 for the driver's
     * printers, then one service-print row at the end when servicePrint is true.
     */
    class PrintersAdapter(
            private val context: Context,
            val servicePrint: Boolean
    ) : BaseAdapter() {

        companion object {

            /**
             * Fixed ids reported for the special rows and stored in settings; getItemPosition maps
             * them back to rows.
             */
            const val EVOTOR_ID = -1L

            const val SERVICE_PRINT_ID = -2L

            const val NO_PRINTER_ID = -3L

        }


        private val printers = mutableListOf<ReceiptPrinter>()

        init {
            reload()
        }

        /**
         * The list is refreshed only when the driver is installed. Otherwise it keeps its earlier
         * contents (empty on first load), leaving only the fixed rows.
         */
        fun reload() {
            if (ReceiptPrinter.isDriverInstalled(context)) {
                printers.replaceAll(ReceiptPrinter.getPrinters(context).toList())
            }
        }

        /**
         * Inverse of getItemId. With printers [A, B, C], B's id gives 1 + 2 = 3. An id that is not
         * found gives -1 from indexOfFirst, so the result is -1 + 2 = 1 and the EVOTOR_ID row is
         * selected.
         */
        fun getItemPosition(id: Long): Int {
            return when (id) {
                NO_PRINTER_ID -> 0
                EVOTOR_ID -> 1
                SERVICE_PRINT_ID -> count - 1
                else -> {
                    (printers.indexOfFirst { it.id == id }.takeIf { it > -1 } ?: -1) + 2
                }
            }
        }

        override fun getCount(): Int {
            // For example, three driver printers with servicePrint true give 3 + 2 + 1 = 6 rows,
            // the last one at position 5.
            return printers.size + 2 + if (servicePrint) 1 else 0
        }

        override fun getItem(position: Int): Any? {
            // The fixed rows at 0 and 1 have no backing printer object and return null.
            return if (position > 1) printers[position - 2] else null
        }

        override fun getItemId(position: Int): Long {
            // Checked first so that the last row is not read as an index into printers.
            if (servicePrint && position == count - 1) {
                return SERVICE_PRINT_ID
            }

            return when (position) {
                0 -> NO_PRINTER_ID
                1 -> EVOTOR_ID
                else -> printers[position - 2].id
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: TextView
            // Reuses a recycled row when one is given and assumes it is the TextView inflated
            // here. Since BaseAdapter's dropdown view defaults to getView, this also draws the
            // dropdown rows.
            if (convertView == null) {
                v = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
            } else {
                v = convertView as TextView
            }

            // Rows 0 and 1 and the service-print row have fixed labels; every other row shows the
            // driver printer's name.
            v.text = when (position) {
                0 -> "Не использовать"
                1 -> "Эвотор"
                else -> {
                    if (servicePrint && position == count - 1) {
                        "По цехам"
                    } else {
                        printers[position - 2].name
                    }
                }
            }
            return v
        }
    }

}
