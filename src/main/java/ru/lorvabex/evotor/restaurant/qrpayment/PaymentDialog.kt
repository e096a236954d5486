/*
 * Shows a fullscreen dialog with the order total and lets the cashier pick cash or QR payment. It
 * can also take an e-mail or phone for an electronic receipt. newInstance stores the total in the
 * arguments, and onViewCreated reads it and wires the buttons. A button tap builds PaymentDetails,
 * hands it as JSON to the activity's fragment manager under REQUEST_PAYMENT, and dismisses the
 * dialog.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import java.math.BigDecimal
import ru.lorvabex.evotor.restaurant.databinding.DialogPaymentBinding
import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.cleanText
import ru.lorvabex.helpers.retrofit.Serializer

class PaymentDialog : DialogFragment() {
    companion object {
        /**
         * The caller must listen for this key on the activity's supportFragmentManager;
         * RESULT_SELECT_PAYMENT carries the JSON or null.
         */
        const val REQUEST_PAYMENT = "REQUEST_PAYMENT"
        const val RESULT_TYPE_PAYMENT = "RESULT_TYPE_PAYMENT"
        const val RESULT_SELECT_PAYMENT = "RESULT_SELECT_PAYMENT"

        private const val ARG_TOTAL = "ARG_TOTAL"
        private const val ARG_EMAIL = "email"
        private const val ARG_PHONE = "phone"

        fun newInstance(
            total: BigDecimal,
            email: String? = null,
            phone: String? = null
        ): PaymentDialog {
            return PaymentDialog().apply {
                arguments = Bundle().apply {
                    // Stored as a plain string so the exact decimal survives, e.g. 1E+2 is kept as
                    // "100" and 150.50 as "150.50".
                    putString(ARG_TOTAL, total.toPlainString())
                    if (email != null) putString(ARG_EMAIL, email)
                    if (phone != null) putString(ARG_PHONE, phone)
                }
            }
        }
    }

    private var _binding: DialogPaymentBinding? = null
    private val binding get() = _binding!!

    /**
     * Parsed again on every read; if ARG_TOTAL is missing, it throws IllegalStateException.
     */
    private val total get() = arguments?.getString(ARG_TOTAL)?.toBigDecimal()
        ?: error("Отсутствует сумма в $arguments")
    private val address get() = binding.editEmail.cleanText
    private val email get() = if (binding.switchEReceipt.isChecked &&
        Patterns.EMAIL_ADDRESS.matcher(address).matches()) address else null
    /**
     * Checks the same input against the phone pattern, so "+79001234567" lands here instead.
     */
    private val phone get() = if (binding.switchEReceipt.isChecked &&
        Patterns.PHONE.matcher(address).matches()) address else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogPaymentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleTv.text = total.formatCurrencySymbol()

        binding.buttonCash.setOnClickListener(onPaymentSelected)
        binding.buttonQRPay.setOnClickListener(onPaymentSelected)
        // Closing dismisses without sendResult, so no fragment result is delivered.
        binding.closeFl.setOnClickListener { dialog?.dismiss() }
        binding.switchEReceipt.setOnCheckedChangeListener { _, isChecked ->
            binding.layoutEmail.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
    }

    /**
     * One listener is shared by both buttons and tells them apart by view id; any other view
     * throws.
     */
    private val onPaymentSelected: (View) -> Unit = { view: View ->
        val payment: SupportedPayment? = when (view.id) {
            binding.buttonCash.id -> SupportedPayment.CASH
            binding.buttonQRPay.id -> SupportedPayment.QRPAY
            else -> throw Exception("Неизвестный тип оплаты")
        }
        val details = payment?.let {
            PaymentDetails(payments = mutableMapOf<SupportedPayment, BigDecimal>().apply { put(it, total) },
                email = email, phone = phone)
        }
        sendResult(details)
    }

    private fun sendResult(result: PaymentDetails?) {
        // RESULT_TYPE_PAYMENT is always -1 here; the selection goes out as a Gson JSON string, or
        // null without details.
        val bundle = bundleOf(
            RESULT_TYPE_PAYMENT to -1,
            RESULT_SELECT_PAYMENT to result?.let(Serializer.GSON::toJson)
        )
        requireActivity().supportFragmentManager.setFragmentResult(REQUEST_PAYMENT, bundle)
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the fragment's theme and routes the system back key to onBackPressed below instead
        // of the default cancel.
        return object : Dialog(requireContext(), theme) {
           override fun onBackPressed() {
                this@PaymentDialog.onBackPressed()
            }
        }
    }

    fun onBackPressed(): Boolean {
        dialog?.dismiss()
        return true
    }
}
