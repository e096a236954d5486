/*
 * Lets the user choose how a receipt is paid and returns that choice as an integration result. A
 * caller builds the launch intent with start, and onCreate reads the receipt id and payment
 * filters from its extras, initialises the view model and shows ComboPaymentFragment. When the
 * view model publishes a payment performer, the activity either asks for an amount (combo payments
 * allowed) or asks to confirm the full amount due. Both paths end in makePayment, which sets the
 * selected result and finishes. Pressing back while no fragment is on the back stack reports that
 * all payments were cancelled.
 */
package ru.lorvabex.evotorhelpers.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONObject
import ru.evotor.framework.component.PaymentPerformer
import ru.evotor.framework.core.IntegrationAppCompatActivity
import ru.evotor.framework.core.action.event.receipt.changes.receipt.SetExtra
import ru.evotor.framework.core.action.event.receipt.payment.combined.result.PaymentDelegatorCanceledAllEventResult
import ru.evotor.framework.core.action.event.receipt.payment.combined.result.PaymentDelegatorSelectedEventResult
import ru.evotor.framework.payment.PaymentPurpose
import ru.evotor.framework.payment.PaymentType
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.ActivityComboPaymentBinding
import ru.lorvabex.evotorhelpers.dialogs.InputPaymentValueDialog
import ru.lorvabex.evotorhelpers.fragments.ComboPaymentFragment
import ru.lorvabex.evotorhelpers.fragments.PaymentSystemsFragment
import ru.lorvabex.evotorhelpers.retrofit.Serializer.GSON
import ru.lorvabex.evotorhelpers.viewmodels.ComboPaymentViewModel
import ru.lorvabex.helpers.FormatHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

class ComboPaymentActivity : IntegrationAppCompatActivity(),
    DialogCallback, ComboPaymentFragment.Listener {

    private lateinit var binding: ActivityComboPaymentBinding
    private val viewModel: ComboPaymentViewModel by viewModels()

    private val receiptUuid: String
        get() {
            // Read from the intent on every access and throws when missing, so an intent not built
            // by start fails already in onCreate.
            return intent.getStringExtra(EXTRA_RECEIPT_UUID)
                ?: throw RuntimeException(
                    "Не найден идентификатор чека в ${intent.extras}"
                )
        }

    private val allowedPaymentSystemIds: Set<String>?
        get() {
            // start always writes this extra as JSON, and Gson turns a stored JSON null back into
            // a null set.
            return intent.getStringExtra(EXTRA_ALLOWED_PAYMENT_SYSTEMS)?.let {
                GSON.fromJson(it, object : TypeToken<Set<String>>() {}.type)
            }
        }

    private val allowedPaymentTypes: Set<PaymentType>?
        get() {
            return intent.getStringExtra(EXTRA_ALLOWED_PAYMENT_TYPES)?.let {
                GSON.fromJson(it, object : TypeToken<Set<PaymentType>>() {}.type)
            }
        }

    private val allowComboPayments: Boolean
        get() {
            // A missing extra counts as false, which sends every selection through the yes/no
            // confirmation instead of the amount dialog.
            return intent.getBooleanExtra(EXTRA_ALLOW_COMBO_PAYMENTS, false)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityComboPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel.init(
            this,
            receiptUuid, allowedPaymentSystemIds, allowedPaymentTypes
        )

        viewModel.paymentPerformer.observe(this) {
            // Null values are skipped, so only an actual selection opens a dialog.
            it?.let {
                if (allowComboPayments) {
                    showInputPaymentValueDialog(it)
                } else {
                    actionPay(it)
                }
            }
        }

        // The first fragment is not added to the back stack, which lets onBackPressed tell it
        // apart from the payment systems list.
        supportFragmentManager.beginTransaction().also {
            it.replace(R.id.fragment_container,
                ComboPaymentFragment.newInstance(intent.getStringExtra(EXTRA_APP_UUID))
            )
            it.commit()
        }
    }

    override fun onBackPressed() {
        // Zero entries means the first fragment is showing, so leaving it cancels payment; with
        // PaymentSystemsFragment on top, back only pops it.
        if (supportFragmentManager.backStackEntryCount == 0) {
            setIntegrationResult(
                PaymentDelegatorCanceledAllEventResult(
                    SetExtra(JSONObject())
                )
            )
        }
        super.onBackPressed()
    }

    private fun actionPay(paymentPerformer: PaymentPerformer) {
        val title = paymentPerformer.paymentSystem?.userDescription ?: "Неизвестный вид оплаты"
        // The performer travels as JSON in the dialog payload so onDialogResult can rebuild it
        // after confirmation.
        YesNoDialogFragment.newInstance(
            title,
            "Оплатить ${FormatHelper.FORMAT_CURRENCY_SYMBOL.format(viewModel.valueToPay)}?",
            GSON.toJson(paymentPerformer)
        ).show(supportFragmentManager, TAG_PAYMENT_CONFIRM)
    }

    private fun showInputPaymentValueDialog(paymentPerformer: PaymentPerformer) {
        val dlg = InputPaymentValueDialog.newInstance(viewModel.valueToPay)
        dlg.show(supportFragmentManager, "InputValueDialog")
        // The typed amount, for example 300.00 of a 1000.00 receipt, becomes the price of this
        // single payment.
        dlg.setCallbackListener { price ->
            makePayment(paymentPerformer, price)
        }
    }

    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        // Only a positive answer from the confirmation dialog leads to payment; other results and
        // tags are ignored.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (fragment.tag) {
                    TAG_PAYMENT_CONFIRM -> {
                        // A missing or unparsable payload gives null here and raises an exception
                        // instead of paying.
                        val paymentPerformer = GSON.fromJson<PaymentPerformer>(
                            intent.getStringExtra("ARG_PAYLOAD"),
                            object : TypeToken<PaymentPerformer>() {}.type
                        ) ?: throw IllegalArgumentException("Required value was null.")
                        makePayment(paymentPerformer, viewModel.valueToPay)
                    }
                }
            }
        }
    }

    private fun makePayment(paymentPerformer: PaymentPerformer, price: BigDecimal) {
        // Each payment purpose gets a fresh random identifier.
        val purchaseId = UUID.randomUUID().toString()

        // paymentSystem must be non-null here, or the not-null assertion throws.
        val paymentPurpose = PaymentPurpose(
            purchaseId,
            paymentPerformer.paymentSystem!!.paymentSystemId,
            paymentPerformer,   // Выбранная система оплаты
            price,  // сумма к оплате по указанной в paymentPerformer системе
            null,
            null
        )

        // The receipt header extra is passed on unchanged as JSON; when it is null, no extra
        // change is sent.
        val setExtra: SetExtra? = viewModel.receipt.header.extra?.let {
            SetExtra(JSONObject(it))
        }

        // The result is set before finish so it is delivered with the closing activity.
        setIntegrationResult(PaymentDelegatorSelectedEventResult(paymentPurpose, setExtra))
        finish()
    }

    override fun onOpenAllPaymentMethods() {
        supportFragmentManager.beginTransaction().also {
            it.replace(R.id.fragment_container, PaymentSystemsFragment.newInstance())
            // Added to the back stack so back returns to the first fragment instead of cancelling
            // payment.
            it.addToBackStack(null)
            it.commit()
        }
    }

    companion object {

        private const val TAG_PAYMENT_CONFIRM = "TAG_PAYMENT_CONFIRM"

        private const val EXTRA_RECEIPT_UUID = "EXTRA_RECEIPT_UUID"
        private const val EXTRA_APP_UUID = "EXTRA_APP_UUID"
        private const val EXTRA_ALLOWED_PAYMENT_SYSTEMS = "EXTRA_ALLOWED_PAYMENT_SYSTEMS"
        private const val EXTRA_ALLOWED_PAYMENT_TYPES = "EXTRA_ALLOWED_PAYMENT_TYPES"
        private const val EXTRA_ALLOW_COMBO_PAYMENTS = "EXTRA_ALLOW_COMBO_PAYMENTS"

        /**
         * Only builds the intent; the caller must launch it. Null filter sets are stored as JSON
         * null.
         */
        fun start(
            context: Context,
            receiptUuid: String,
            appUuid: String,
            allowedPaymentSystemIds: Set<String>? = null,
            allowedPaymentTypes: Set<PaymentType>? = null,
            allowComboPayments: Boolean = false
        ): Intent {
            return Intent(context, ComboPaymentActivity::class.java).also {
                it.putExtra(EXTRA_RECEIPT_UUID, receiptUuid)
                it.putExtra(EXTRA_APP_UUID, appUuid)
                it.putExtra(EXTRA_ALLOWED_PAYMENT_SYSTEMS, GSON.toJson(allowedPaymentSystemIds))
                it.putExtra(EXTRA_ALLOWED_PAYMENT_TYPES, GSON.toJson(allowedPaymentTypes))
                it.putExtra(EXTRA_ALLOW_COMBO_PAYMENTS, allowComboPayments)
            }
        }
    }
}
