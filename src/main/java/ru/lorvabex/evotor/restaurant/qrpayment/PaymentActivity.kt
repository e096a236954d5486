/*
 * Shows a QR payment screen. It reads a payment uuid, a request body and an order payload from the
 * launching intent, passes the first two to PaymentViewModel, and redraws the screen each time the
 * view model publishes a payment status. While the status is created, or a failed or unrecognised
 * result arrives, it asks the view model to check again after a delay, so polling goes on until
 * the payment is paid or canceled. Closing depends on the current state: created asks for
 * confirmation and then queues DeletePaymentWorker, while paid and canceled return a result intent
 * that the nested Launcher maps to a PaymentResult.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.databinding.ActivityPaymentBinding
import ru.lorvabex.helpers.BarcodeHelper
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

class PaymentActivity : AppCompatActivity(), DialogCallback {

    companion object {
        const val EXTRA_QR_PAYMENT_UUID = "EXTRA_QR_PAYMENT_UUID"
        const val EXTRA_QR_PAYMENT_REQUEST = "EXTRA_QR_PAYMENT_REQUEST"
        const val EXTRA_PAYLOAD = "EXTRA_PAYLOAD"
        const val EXTRA_QR_PAYMENT_RESULT = "EXTRA_QR_PAYMENT_RESULT"

        private const val TAG_CONFIRM_EXIT_QR_PAY = "TAG_CONFIRM_EXIT_QR_PAY"
        /**
         * Delay used only for the retry after a failed or unrecognised status; the created branch
         * passes its own literal 3000 ms.
         */
        private var DELAY_REQUEST_STATUS_IN_MILLIES: Long = 3000
    }

    private lateinit var binding: ActivityPaymentBinding
    private val viewModel: PaymentViewModel by viewModels()

    /**
     * Read lazily on first use; requireNotNull throws when the extra is absent, so the activity
     * expects all three extras, as Input.toIntent writes them.
     */
    private val uuidPayment by lazy { requireNotNull(intent.extras?.getString(EXTRA_QR_PAYMENT_UUID)) }
    private val postPayment by lazy { requireNotNull(intent.extras?.getString(EXTRA_QR_PAYMENT_REQUEST)) }
    private val payload by lazy { requireNotNull(intent.extras?.getString(EXTRA_PAYLOAD)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        binding = ActivityPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initial screen shown until the view model publishes its first status.
        renderLoading()

        binding.closeFl.setOnClickListener {
            onCloseClicked()
        }
        binding.buttonCloseSuccessful.setOnClickListener {
            onCloseClicked()
        }

        // Each emission is a Kotlin Result: a failure gives a null paymentResult, which falls to
        // the else branch and shows errorLayout.
        viewModel.statusPayment.observe(this) { response ->
            response?.let { result ->
                val paymentResult = result.getOrNull()
                binding.errorLayout.visibility = if (result.isFailure) VISIBLE else GONE
                when (paymentResult?.state) {
                    PaymentState.created -> {
                        // The created state must carry a non-null qrcode, or the !! throws.
                        renderQr(paymentResult.qrcode!!, paymentResult.total)
                        // Every created emission schedules one more status check, which keeps
                        // polling alive while the customer has not yet paid.
                        viewModel.checkStatusPayment(uuidPayment, 3000)
                    }
                    PaymentState.paid -> {
                        savePayment()
                        renderPaidState(paymentResult.total)
                    }
                    PaymentState.canceled -> {
                        renderCancelState(paymentResult.total)
                    }
                    PaymentState.returned -> {
                        throw Exception("состояние платежа returned не поддерживается")
                    }
                    else -> {
                        // Tapping the error area shows the stored exception; for a success with an
                        // unrecognised state there is none, so nothing is shown.
                        binding.errorLayout.setOnClickListener {
                            result.exceptionOrNull()?.let {
                                LogHelper.showException(this, it)
                            }
                        }
                        viewModel.checkStatusPayment(uuidPayment, DELAY_REQUEST_STATUS_IN_MILLIES)
                    }
                }
            }
        }
        // Starts the request and the first status load; all later screens come from the observer
        // above.
        viewModel.start(uuidPayment, postPayment)
    }

    override fun onBackPressed() {
        onCloseClicked()
    }

    private fun savePayment() {
        // The payload is the order as JSON; on payment it is stored locally with nextAction set to
        // sendToTerminal, and updateId = true is passed to Order.write.
        val order = ServerAPI.GSON.fromJson<Order>(payload, object : TypeToken<Order>() {}.type)
        order.nextAction = Order.NextAction.sendToTerminal
        // запись в базу
        val db: SQLiteDatabase = DatabaseHelper.getInstance(applicationContext).writableDatabase
        order.write(db, updateId = true)
    }

    private fun onCloseClicked() {
        // null means no status yet or the last result failed, so the activity just closes; created
        // asks first, because the QR may still be paid.
        when (viewModel.statusPayment.value?.getOrNull()?.state) {
            null -> super.onBackPressed()
            PaymentState.created -> showConfirmDialog()
            PaymentState.paid -> closeAndApplyResult(uuidPayment, RESULT_OK)
            PaymentState.canceled -> closeAndApplyResult(uuidPayment, RESULT_CANCELED)
            PaymentState.returned -> throw Exception("Статус платежа returned не поддерживается")
        }
    }

    private fun showConfirmDialog() {
        // The answer arrives in onDialogResult, which matches it by this tag.
        YesNoDialogFragment.newInstance("Вы хотите отменить оплату по QR?")
            .show(supportFragmentManager, TAG_CONFIRM_EXIT_QR_PAY)
    }

    /**
     * Shows only the close button, the progress bar and an empty total.
     */
    private fun renderLoading() {
        binding.closeFl.visibility = VISIBLE
        binding.titleTv.visibility = GONE
        binding.imageQR.visibility = GONE
        binding.errorDescriptionTv.visibility = GONE
        binding.buttonCloseSuccessful.visibility = GONE
        binding.buttonErrorLayout.visibility = GONE
        binding.descriptionTv.visibility = GONE
        binding.progressBar.visibility = VISIBLE
        binding.imgError.visibility = GONE
        binding.tvTotall.visibility = VISIBLE
        binding.tvTotall.text = ""
    }

    private fun renderQr(qr: String, total: String) {
        binding.closeFl.visibility = VISIBLE
        binding.titleTv.visibility = VISIBLE
        binding.titleTv.text = "Плати QR и СБП"
        binding.imageQR.visibility = VISIBLE
        binding.errorDescriptionTv.visibility = GONE
        binding.buttonCloseSuccessful.visibility = GONE
        binding.buttonErrorLayout.visibility = GONE
        binding.descriptionTv.visibility = VISIBLE
        binding.descriptionTv.text = "Считайте QR-код банковским приложением для оплаты."
        binding.progressBar.visibility = GONE
        binding.imgError.visibility = GONE
        binding.tvTotall.visibility = VISIBLE
        binding.tvTotall.text = total
        // Encodes the QR string as a 255×255 bitmap with a UTF-8 character-set hint.
        val qrBitmap = BarcodeHelper.getBarcodeBitmap(255, 255, qr, null, BarcodeFormat.QR_CODE,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        binding.imageQR.setImageBitmap(qrBitmap)
    }

    private fun renderCancelState(total: String){
        // The top close button is hidden here; buttonCloseSuccessful becomes the way out, and
        // onCloseClicked then returns RESULT_CANCELED.
        binding.closeFl.visibility = GONE
        binding.titleTv.visibility = VISIBLE
        binding.titleTv.text = "Оплата отменена"
        binding.imageQR.visibility = GONE
        binding.errorDescriptionTv.visibility = GONE
        binding.buttonCloseSuccessful.visibility = VISIBLE
        binding.buttonErrorLayout.visibility = GONE
        binding.descriptionTv.visibility = GONE
        binding.progressBar.visibility = GONE
        binding.imgError.visibility = VISIBLE
        binding.imgError.setImageResource(R.drawable.ic_round_check_circle_24)
        binding.tvTotall.visibility = VISIBLE
        binding.tvTotall.text = total
    }

    private fun renderPaidState(total: String){
        // As in the canceled state, the close button is hidden and buttonCloseSuccessful leads to
        // onCloseClicked, which returns RESULT_OK.
        binding.closeFl.visibility = GONE
        binding.titleTv.visibility = VISIBLE
        binding.titleTv.text = "Чек оплачен"
        binding.imageQR.visibility = GONE
        binding.errorDescriptionTv.visibility = GONE
        binding.buttonCloseSuccessful.visibility = VISIBLE
        binding.buttonErrorLayout.visibility = GONE
        binding.descriptionTv.visibility = GONE
        binding.progressBar.visibility = GONE
        binding.imgError.visibility = VISIBLE
        binding.imgError.setImageResource(R.drawable.ic_round_check_circle_24)
        binding.tvTotall.visibility = VISIBLE
        binding.tvTotall.text = total
    }

    private fun enqueuedDeletingRequestAndClose(){
        // Deletion is handed to a background worker with the uuid and payload, and the activity
        // closes at once with RESULT_CANCELED without waiting for it.
        DeletePaymentWorker.start(this, uuidPayment, payload)
        closeAndApplyResult(uuidPayment, RESULT_CANCELED)
    }

    private fun closeAndApplyResult(uuid: String, mainResult: Int){
        // The result code is sent both as the activity result and as an extra, next to the uuid
        // and payload; Launcher.parseResult reads only the payload.
        val intent = Intent().putExtra(EXTRA_QR_PAYMENT_RESULT, mainResult)
            .putExtra(EXTRA_QR_PAYMENT_UUID, uuid)
            .putExtra(EXTRA_PAYLOAD, payload)
        setResult(mainResult, intent)
        finish()
    }

    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        // Any answer other than RESULT_OK returns here, so declining the dialog leaves the screen
        // open and polling.
        if (resultCode != Activity.RESULT_OK) return
        when(fragment.tag){
            TAG_CONFIRM_EXIT_QR_PAY -> {
                if(resultCode != Activity.RESULT_OK) enqueuedDeletingRequestAndClose()
                // The state is read again because it may have changed while the dialog was open: a
                // payment that became paid meanwhile closes with RESULT_OK instead of being
                // deleted.
                when (viewModel.statusPayment.value?.getOrNull()?.state) {
                    null -> onBackPressed()
                    PaymentState.created -> enqueuedDeletingRequestAndClose()
                    PaymentState.paid -> closeAndApplyResult(uuidPayment, RESULT_OK)
                    PaymentState.canceled -> closeAndApplyResult(uuidPayment, RESULT_CANCELED)
                    PaymentState.returned -> throw Exception("Статус платежа returned не поддерживается")
                }
            }
        }
    }

    /**
     * Result handed to the caller by Launcher: a result code and, only on RESULT_OK, the payload.
     */
    class PaymentResult(val result: Int, val payload: String?)

    /**
     * Launch arguments; toIntent writes them under the same extra keys the lazy properties read.
     */
    data class Input(val uuid: String, val postRequest: String, val payload: String?) {
        fun toIntent(context: Context): Intent {
            return Intent(context, PaymentActivity::class.java)
                .putExtra(EXTRA_QR_PAYMENT_UUID, uuid)
                .putExtra(EXTRA_QR_PAYMENT_REQUEST, postRequest)
                .putExtra(EXTRA_PAYLOAD, payload)
        }
    }

    /**
     * Activity-result contract for starting this screen through registerForActivityResult.
     */
    class Launcher: ActivityResultContract<Input, PaymentResult>() {
        override fun createIntent(context: Context, input: Input): Intent {
            return input.toIntent(context)
        }

        /**
         * Any code other than RESULT_OK, including a plain back press that sets no result, becomes
         * RESULT_CANCELED with a null payload.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PaymentResult {
            return if (resultCode == RESULT_OK){
                PaymentResult(
                    RESULT_OK,
                    intent?.getStringExtra(EXTRA_PAYLOAD)
                )
            }else{
                PaymentResult(
                    RESULT_CANCELED,
                    null
                )
            }
        }
    }
}
