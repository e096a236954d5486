/*
 * Runs the payment step for a sell or payback receipt: cash and card amounts are collected until
 * the positions' total is covered, then the receipt is printed through the Evotor integration
 * commands. newInstance packs the positions, prior payments, discount, options and optional
 * receipt extra into fragment arguments; onCreate rebuilds the total and seeds
 * ComboPaymentsAdapter, which tracks the remainder and paid state. Each entered payment goes into
 * the adapter, and once isPaid holds, printReceipt builds the print receipts and sends the
 * command. The result is reported to a listener; an expired shift triggers a Z report so the
 * cashier can retry.
 */
package ru.lorvabex.evotorhelpers.fragments

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import java.util.UUID
import ru.evotor.framework.core.IntegrationException
import ru.evotor.framework.core.IntegrationManagerCallback
import ru.evotor.framework.core.IntegrationManagerFuture
import ru.evotor.framework.core.action.command.print_receipt_command.PrintPaybackReceiptCommand
import ru.evotor.framework.core.action.command.print_receipt_command.PrintSellReceiptCommand
import ru.evotor.framework.core.action.command.print_z_report_command.PrintZReportCommand
import ru.evotor.framework.core.action.event.receipt.changes.receipt.SetExtra
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.Payment
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.PrintGroup
import ru.evotor.framework.receipt.Purchaser
import ru.evotor.framework.receipt.Receipt
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.PaymentsHelper
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.ReceiptsHelper
import ru.lorvabex.evotorhelpers.activities.PurchaserEditActivity
import ru.lorvabex.evotorhelpers.adapters.ComboPaymentsAdapter
import ru.lorvabex.evotorhelpers.commands.PrintReceiptCommandHelper
import ru.lorvabex.evotorhelpers.dialogs.InputPaymentValueDialog
import ru.lorvabex.evotorhelpers.dialogs.RemoteReceiptDialog
import ru.lorvabex.evotorhelpers.extras.SectionExtraKey
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import ru.lorvabex.evotorhelpers.views.PurchaserView
import ru.lorvabex.helpers.FormatHelper
import ru.lorvabex.helpers.hideKeyboard

class PaymentFragment : Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Callbacks for the host; onError returns true when the host has handled the error itself,
     * otherwise the fragment shows it.
     */
    interface OnPaymentProcessedListener {
        fun onSuccess(fragment: PaymentFragment, receiptUuid: String, purchaser: Purchaser?)
        fun onError(fragment: PaymentFragment, e: Throwable): Boolean = false
    }

    enum class RemoteReceiptType {
        None,
        Email,
        Sms
    }

    /**
     * Serialized to JSON by Gson in newInstance and read back through the options getter, so its
     * fields must stay Gson-compatible.
     */
    class Options(
        val purchaser: Purchaser? = null,
        val email: String? = null,
        val phone: String? = null,
    )

    private var rootView: View? = null

    /**
     * Together with remoteReceiptAddress, decides whether printReceipt passes a phone or an email
     * for the remote receipt.
     */
    private var remoteReceiptType: RemoteReceiptType = RemoteReceiptType.None
    private var remoteReceiptAddress: String? = null
    var purchaser: Purchaser? = null

    private val paymentsAdapter: ComboPaymentsAdapter by lazy {
        ComboPaymentsAdapter(appUuid)
    }

    private var textToPay: TextView? = null
    private var remoteReceiptView: View? = null
    private var purchaserView: PurchaserView? = null

    /**
     * Private preferences file used only to remember the print-receipt switch between sessions.
     */
    private val preferences: SharedPreferences by lazy {
        requireContext().getSharedPreferences("PaymentFragment", Context.MODE_PRIVATE)
    }

    private fun isPrintReceipt(): Boolean = preferences.getBoolean(PROPERTY_PRINT_RECEIPT, true)
    private fun setPrintReceipt(value: Boolean) {
        preferences.edit {
            putBoolean(PROPERTY_PRINT_RECEIPT, value)
        }
    }

    /**
     * Registered as a property initializer so the launcher exists before the fragment is created,
     * which registerForActivityResult requires. On RESULT_OK with a null purchaser, a toast is
     * posted and the view is given null.
     */
    private val purchaserEditLauncher = registerForActivityResult(PurchaserEditActivity.Launcher()) { result ->
        if (result.result == Activity.RESULT_OK) {
            if (result.purchaser != null) {
                purchaser = result.purchaser
            } else {
                LogHelper.postToastMessage(requireContext(), "Покупатель удален")
            }
            purchaserView?.setPurchaser(result.purchaser)
        }
    }

    /**
     * A target fragment implementing the interface takes precedence over the hosting context; with
     * neither, results are dropped.
     */
    private val listener: OnPaymentProcessedListener?
        get() = when {
            targetFragment is OnPaymentProcessedListener -> targetFragment as OnPaymentProcessedListener
            context is OnPaymentProcessedListener -> context as OnPaymentProcessedListener
            else -> null
        }

    private val appUuid: String
        get() = arguments?.getString(ARG_APP_UUID) ?: throw RuntimeException("Не указан идентификатор приложения.")

    /**
     * valueOf throws for a name that is not a Receipt.Type constant; newInstance always stores
     * type.name, so a round trip stays valid.
     */
    val receiptType: Receipt.Type
        get() = arguments?.getString(ARG_TYPE)?.let { value -> Receipt.Type.valueOf(value) } ?: throw RuntimeException("Не задан вид чека.")

    val receiptExtra: SetExtra?
        get() = SetExtra.from(arguments?.getBundle(ARG_RECEIPT_EXTRA))

    /**
     * With no stored options every field falls back to null, so no remote receipt and no purchaser
     * are preset.
     */
    private val options: Options
        get() = arguments?.getString(ARG_OPTIONS)?.let { GSON.fromJson<Options>(it, object : TypeToken<Options>() {}.type) } ?: Options()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both the positions and the discount string are always written by newInstance, so the
        // non-null assertion and the BigDecimal parse rely on the fragment having been built
        // through it.
        val positions: List<Position> = requireArguments().getParcelableArrayList(ARG_POSITIONS)!!
        val documentDiscount = BigDecimal(requireArguments().getString(ARG_DISCOUNT))
        // For example, positions summing to 1000 with a document discount of 50 give a total of
        // 950.
        val totalAmount: BigDecimal = ReceiptsHelper.getTotalWithoutDocumentDiscount(positions).subtract(documentDiscount)

        // A phone takes priority over an email: with both set, the type is Sms and the address is
        // the phone.
        remoteReceiptType = if (options.phone != null) RemoteReceiptType.Sms else if (options.email != null) RemoteReceiptType.Email else RemoteReceiptType.None
        remoteReceiptAddress = options.phone ?: options.email
        purchaser = options.purchaser

        val item: List<Payment> = GSON.fromJson(requireArguments().getString(ARG_PAYMENTS), Array<Payment>::class.java).asList()
        val payments = ArrayList(item)
        // The receipt total row is inserted first, ahead of any payments passed in, so the adapter
        // can compute the remainder from it.
        payments.add(0, ComboPaymentsAdapter.makeReceiptTotal(appUuid, totalAmount))

        paymentsAdapter.setData(payments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_payment, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listPayments = view.findViewById<RecyclerView>(R.id.listPayments)
        val layoutManager = LinearLayoutManager(view.context)
        // Anchors the list at the bottom so the latest payments stay visible.
        layoutManager.stackFromEnd = true
        listPayments.layoutManager = layoutManager
        listPayments.adapter = paymentsAdapter

        textToPay = view.findViewById(R.id.textToPay)
        remoteReceiptView = view.findViewById(R.id.remoteReceiptLayout)

        remoteReceiptView!!.setOnClickListener(this)

        purchaserView = view.findViewById(R.id.viewPurchaser)
        purchaserView?.setOnClickListener {
            openEditPurchaser()
        }
        purchaserView?.setPurchaser(purchaser)
        view.findViewById<Button>(R.id.buttonCash).setOnClickListener(this)
        view.findViewById<Button>(R.id.buttonCard).setOnClickListener(this)
        view.findViewById<Button>(R.id.buttonPrint).setOnClickListener(this)

        // The switch state is restored here; onPause writes it back.
        view.findViewById<Switch>(R.id.switchPrintReceipt).isChecked = isPrintReceipt()

        // updateView runs before the remote-receipt switch gets its listener, because
        // updateRemoteReceiptAddressView sets isChecked, and with a preset address that would
        // otherwise fire onCheckedChanged and open the dialog.
        updateView()

        view.findViewById<Switch>(R.id.switchSendRemoteReceipt).setOnCheckedChangeListener(this)
    }

    private fun openEditPurchaser() {
        purchaserEditLauncher.launch(PurchaserEditActivity.Input(purchaser))
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
        // Only the remote-receipt switch is routed here; turning it on opens an empty address
        // dialog, and turning it off clears the address and type.
        if (compoundButton == requireView().findViewById<Switch>(R.id.switchSendRemoteReceipt)) {
            if (checked)
                showRemoteReceiptDialod("")
            else
                clearEnteredText()
        }
    }

    /**
     * The dialog is made non-cancelable, so it closes only through its own callback or cancel.
     */
    private fun showRemoteReceiptDialod(value: String) {
        val dialog = RemoteReceiptDialog.newInstance(value)

        dialog.show(requireActivity().supportFragmentManager, "RemoteReceiptDialog")
        dialog.isCancelable = false
        dialog.setCallbackListener(object : RemoteReceiptDialog.DialogCallback {
            override fun callback(address: String, remoteType: RemoteReceiptType) {
                remoteReceiptAddress = address
                remoteReceiptType = remoteType
                updateRemoteReceiptAddressView()

                dialog.dismiss()
            }

            override fun cancel() {
                // Cancel only unchecks the switch when no address was entered yet; unchecking
                // fires onCheckedChanged, which calls clearEnteredText. With an existing address,
                // the earlier address and switch state are kept.
                if (TextUtils.isEmpty(remoteReceiptAddress)) {
                    val switch = requireView().findViewById<Switch>(R.id.switchSendRemoteReceipt)
                    switch.isChecked = false
                }
                dialog.dismiss()
            }
        })
    }

    private fun clearEnteredText() {
        remoteReceiptAddress = ""
        remoteReceiptType = RemoteReceiptType.None
        updateRemoteReceiptAddressView()
    }

    private fun updateRemoteReceiptAddressView() {
        requireView().findViewById<TextView>(R.id.tvRemoteReceiptAddress).text = remoteReceiptAddress
        // The switch mirrors whether an address is present. Setting the same value does not raise
        // a change event, so calls from the dialog callback and clearEnteredText do not loop back
        // into onCheckedChanged.
        requireView().findViewById<Switch>(R.id.switchSendRemoteReceipt).isChecked = !remoteReceiptAddress.isNullOrEmpty()
    }

    override fun onStart() {
        super.onStart()

        // When the fragment becomes visible after everything is paid (for example, after a failed
        // print), only the print button is offered so the receipt can be retried without new
        // payments.
        if (paymentsAdapter.isPaid) {
            requireView().findViewById<Button>(R.id.buttonCard).visibility = View.INVISIBLE
            requireView().findViewById<Button>(R.id.buttonCash).visibility = View.INVISIBLE
            requireView().findViewById<Button>(R.id.buttonPrint).visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        activity?.hideKeyboard()
    }

    override fun onPause() {
        // Written before super.onPause while the view still exists, so the last switch position
        // survives recreation.
        setPrintReceipt(requireView().findViewById<Switch>(R.id.switchPrintReceipt).isChecked)
        super.onPause()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.buttonCash -> showInputPaymentValueDialog(PaymentType.CASH)
            R.id.buttonCard -> showInputPaymentValueDialog(PaymentType.ELECTRON)
            R.id.buttonPrint -> printReceiptIfPaid()
            // The current address is passed back so the dialog opens prefilled for editing.
            R.id.remoteReceiptLayout -> showRemoteReceiptDialod(requireView().findViewById<TextView>(R.id.tvRemoteReceiptAddress).text.toString())
        }
    }

    private fun updateView() {
        activity?.hideKeyboard()

        updateRemoteReceiptAddressView()

        // Shows what is still owed, as computed by the adapter from the total row and the added
        // payments.
        textToPay!!.text = FormatHelper.FORMAT_CURRENCY_SYMBOL.format(paymentsAdapter.remainder)
    }

    private fun printReceiptIfPaid() {
        if (paymentsAdapter.isPaid) {
            printReceipt()
        }
    }

    private fun showInputPaymentValueDialog(paymentType: PaymentType) {
        // The dialog is prefilled with the remainder; for example, with 950 due and 500 paid in
        // cash, a card payment starts at 450.
        val value = paymentsAdapter.remainder

        // compareTo is used instead of equals so that zero with any scale, such as 0.00, counts as
        // fully paid.
        if (BigDecimal.ZERO.compareTo(value) == 0) {
            printReceiptIfPaid()
            updateView()
        } else {
            val dialog = InputPaymentValueDialog.newInstance(value)
            dialog.show(parentFragmentManager, "InputValueDialog")
            dialog.setCallbackListener { v ->
                val payment = createPayment(v, paymentType)
                paymentsAdapter.addPayment(payment)
                printReceiptIfPaid()
                updateView()
            }
        }
    }

    private fun printReceipt() {
        val positions = arguments?.getParcelableArrayList<Position>(ARG_POSITIONS) ?: throw RuntimeException("Отсутствует список позиций в $arguments")
        // A missing or unparsable discount is treated as zero here, unlike onCreate, which
        // requires it.
        val discount = arguments?.getString(ARG_DISCOUNT)?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val payments = paymentsAdapter.payments

        val printReceipts: List<Receipt.PrintReceipt>
        // If any position carries a section extra, the helper splits the receipt into print
        // receipts by taxation system; otherwise a single cash-receipt print group holds all
        // positions and every payment at its full value.
        if (positions.any { SectionExtraKey.fromPosition(it) != null })
            printReceipts = ReceiptsHelper.generatePrintReceiptsGroupedByTaxationSystem(
                positions,
                payments,
                discount,
                requireView().findViewById<Switch>(R.id.switchPrintReceipt).isChecked,
                purchaser,
            )
        else
            printReceipts = listOf(
                Receipt.PrintReceipt(
                    PrintGroup(
                        UUID.randomUUID().toString(),
                        PrintGroup.Type.CASH_RECEIPT,
                        null,
                        null,
                        null,
                        null,
                        requireView().findViewById<Switch>(R.id.switchPrintReceipt).isChecked,
                        purchaser,
                        null,
                    ),
                    positions,
                    payments.associateWith { it.value },
                    emptyMap(),
                    emptyMap()
                )
            )

        // Disables the payment buttons until the callback hides the loader through processError or
        // the Z-report flow.
        showLoading()

        val callback = IntegrationManagerCallback { future ->
            try {
                val result: IntegrationManagerFuture.Result = future.result
                if (result.type == IntegrationManagerFuture.Result.Type.ERROR) {
                    // The shift has to be closed before the receipt can be printed
                    if (PrintReceiptCommandHelper.ERROR_SESSION_EXPIRED == result.error.code)
                        // printZ only closes the shift and posts a toast; the receipt itself is
                        // not printed again until the cashier retries.
                        printZ()
                    else
                        processError(RuntimeException(result.error.message))
                    return@IntegrationManagerCallback
                }

                // The printed receipt's identifier is read from the result data; a missing value
                // is turned into an exception and ends up in processError.
                val receiptUuid = future.result.data.getString("receiptUuid")
                        ?: throw RuntimeException("Не удалось получить идентификатор сформированного чека.")

                listener?.onSuccess(this, receiptUuid, purchaser)
            } catch (e: Exception) {
                processError(e)
            }
        }

        // Every character other than digits and dots is removed, so an input like "8-900-000"
        // becomes "8900000".
        val reminderPhone = if (remoteReceiptType == RemoteReceiptType.Sms) remoteReceiptAddress?.replace("[^\\d.]".toRegex(), "") else null
        // When the remote receipt type is not Email, a fixed fallback email is sent with the
        // command instead of null.
        val reminderEmail = if (remoteReceiptType == RemoteReceiptType.Email) remoteReceiptAddress else "noreply@store.example"

        // Only SELL and PAYBACK are printed; any other receipt type throws before a command is
        // sent.
        when (receiptType) {
            Receipt.Type.SELL -> PrintSellReceiptCommand(printReceipts, receiptExtra, reminderPhone, reminderEmail, discount).process(requireActivity(), callback)
            Receipt.Type.PAYBACK -> PrintPaybackReceiptCommand(printReceipts, receiptExtra, reminderPhone, reminderEmail, discount, null).process(requireActivity(), callback)
            else -> throw RuntimeException("Вид чека $receiptType не поддерживается.")
        }
    }

    private fun processError(e: Exception) {
        // The exception is shown only when a listener exists and returns false. With no listener,
        // the comparison is null == false, which is false, so only the loader is hidden.
        if (listener?.onError(this, e) == false) {
            activity?.let { LogHelper.showException(it, e) }
        }
        hideLoading()
    }

    private fun printZ() {
        showLoading()
        // Closes the shift and tells the cashier whether to repeat the payment. The loader is
        // hidden in the finally block whether or not reading the result throws.
        PrintZReportCommand().process(requireActivity()) { future ->
            try {
                if (future.result.type == IntegrationManagerFuture.Result.Type.OK) {
                    LogHelper.postToastMessage(requireActivity().applicationContext, "Закрытие смены успешно выполнено, повторите оплату.")
                } else {
                    val message: String = future.result.error.message
                    LogHelper.postToastMessage(requireActivity().applicationContext, "Ошибка закрытия смены: $message", Toast.LENGTH_LONG)
                }
            } catch (e: IntegrationException) {
                LogHelper.showException(requireContext(), e)
            } finally {
                hideLoading()
            }
        }
    }

    private fun showLoading() {
        // The print button is left enabled; only the cash and card buttons are locked while a
        // command runs.
        rootView!!.findViewById<View>(R.id.layoutLoading).visibility = View.VISIBLE
        rootView!!.findViewById<View>(R.id.buttonCash).isEnabled = false
        rootView!!.findViewById<View>(R.id.buttonCard).isEnabled = false
    }

    private fun hideLoading() {
        rootView!!.findViewById<View>(R.id.layoutLoading).visibility = View.GONE
        rootView!!.findViewById<View>(R.id.buttonCash).isEnabled = true
        rootView!!.findViewById<View>(R.id.buttonCard).isEnabled = true
    }

    companion object {

        private val GSON = Serializer.GSON
        private const val ARG_APP_UUID = "ARG_APP_UUID"
        private const val PROPERTY_PRINT_RECEIPT = "PROPERTY_PRINT_RECEIPT"
        private const val ARG_TYPE = "ARG_TYPE"
        private const val ARG_POSITIONS = "ARG_POSITIONS"
        private const val ARG_PAYMENTS = "ARG_PAYMENTS"
        private const val ARG_DISCOUNT = "ARG_DISCOUNT"
        private const val ARG_OPTIONS = "ARG_OPTIONS"
        private const val ARG_RECEIPT_EXTRA = "ARG_RECEIPT_EXTRA"
        /**
         * Options are stored only when given, payments are stored as JSON, and the discount is
         * stored as a plain string, so onCreate can parse it back with BigDecimal without exponent
         * notation.
         */
        fun newInstance(type: Receipt.Type, appUuid: String, positions: List<Position>, payments: List<Payment> = emptyList(), receiptDiscount: BigDecimal = BigDecimal.ZERO, receiptExtra: SetExtra? = null, options: Options? = null): PaymentFragment {
            val result = PaymentFragment()

            val bundle = Bundle()
            if (options != null)
                bundle.putString(ARG_OPTIONS, GSON.toJson(options))
            bundle.putString(ARG_APP_UUID, appUuid)
            bundle.putString(ARG_TYPE, type.name)
            bundle.putParcelableArrayList(ARG_POSITIONS, ArrayList(positions))
            bundle.putString(ARG_PAYMENTS, GSON.toJson(payments))
            bundle.putString(ARG_DISCOUNT, receiptDiscount.toPlainString())
            if (receiptExtra != null)
                bundle.putBundle(ARG_RECEIPT_EXTRA, receiptExtra.toBundle())
            result.arguments = bundle

            return result
        }

        @JvmStatic
        fun newSellInstance(appUuid: String, positions: List<Position>, payments: List<Payment> = emptyList(), receiptDiscount: BigDecimal = BigDecimal.ZERO, receiptExtra: SetExtra? = null, options: Options? = null): PaymentFragment {
            return newInstance(Receipt.Type.SELL, appUuid, positions, payments, receiptDiscount, receiptExtra, options)
        }

        @JvmStatic
        fun newPaybackInstance(appUuid: String, positions: List<Position>, payments: List<Payment> = emptyList(), receiptDiscount: BigDecimal = BigDecimal.ZERO, receiptExtra: SetExtra? = null, options: Options? = null): PaymentFragment {
            return newInstance(Receipt.Type.PAYBACK, appUuid, positions, payments, receiptDiscount, receiptExtra, options)
        }

        /**
         * Only CASH and ELECTRON map to a payment performer; any other type throws. Each payment
         * gets a fresh random UUID.
         */
        private fun createPayment(value: BigDecimal, paymentType: PaymentType): Payment {
            val paymentPerformer = when (paymentType) {
                PaymentType.CASH -> PaymentsHelper.cash
                PaymentType.ELECTRON -> PaymentsHelper.card
                else -> throw IllegalStateException("Неизвестный способ оплаты")
            }

            return Payment(UUID.randomUUID().toString(), value, null, paymentPerformer, null, null, null)
        }
    }
}
