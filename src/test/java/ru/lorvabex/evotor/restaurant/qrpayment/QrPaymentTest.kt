/*
 * Drives the phone's QR payment, from the order screen's payment dialog to PaymentActivity,
 * against a local HTTP server from CloudTestSupport that creates payments, keeps their state and
 * can mark one paid. setUp registers an activation code and activates with it, so the server token
 * stored in settings is one the server issued, and sets the waiter. chooseQr shows PaymentDialog
 * for 250.00 and returns the intent the order screen starts, and openQrPayment builds
 * PaymentActivity from it. Tests then pay or cancel through the server and the screen and check
 * the server's payment state, the saved order and the activity result.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.OrderEditActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.apis.MobileAPI
import ru.lorvabex.evotor.restaurant.data.net.ActivateRequest
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.LoopbackTerminal
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport.app
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport.await
import java.math.BigDecimal

/** QR payment from the order screen's payment dialog, against the cloud stand-in's payment API. */
@RunWith(RobolectricTestRunner::class)
class QrPaymentTest {

    /**
     * The server starts with each test instance, before setUp, and tearDown stops it.
     */
    private val server = CloudTestSupport.startCloud()
    /**
     * A getter, so each use takes the current helper, which resetDatabases replaces between tests.
     */
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase

    @Before
    fun setUp() {
        CloudTestSupport.initWorkManager()
        val settings = SettingsHelper(app)
        server.registerCode("4711")
        // Activation runs blocking on the test thread; its token is what the later payment calls
        // carry.
        settings.serverToken = runBlocking { MobileAPI.API.activate(ActivateRequest("4711")) }.body()!!.token
        settings.mobileUser = User("u-anna", "Петрова", "Анна", null, null, null, "r-waiter", "Официант")
    }

    @After
    fun tearDown() {
        server.stop()
        // Drops the database singletons so the next test starts with an empty database.
        LoopbackTerminal.resetDatabases()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The waiter picks QR in the payment dialog, with an e-receipt [contact] if given; returns the intent the order screen starts. */
    private fun chooseQr(contact: String? = null): Intent {
        // Without extras the order screen opens a new, empty order to host the dialog.
        val edit = Robolectric.buildActivity(OrderEditActivity::class.java, Intent(app, OrderEditActivity::class.java)).setup().get()
        PaymentDialog.newInstance(BigDecimal("250.00")).show(edit.supportFragmentManager, "payment")
        idle()
        val dialog = (edit.supportFragmentManager.findFragmentByTag("payment") as DialogFragment).requireView()
        // With a contact, the e-receipt switch is turned on and the contact typed into the one
        // field; the last test shows how it is split into email or phone.
        contact?.let {
            dialog.findViewById<SwitchMaterial>(R.id.switchEReceipt).isChecked = true
            dialog.findViewById<EditText>(R.id.editEmail).setText(it)
        }
        dialog.findViewById<View>(R.id.buttonQRPay).performClick()
        idle()
        // The order screen starts PaymentActivity for a result; its intent carries the order
        // payload and the payment uuid read below.
        return shadowOf(edit).nextStartedActivityForResult.intent
    }

    /** The payment screen the order screen starts, once it shows the QR. */
    private fun openQrPayment(): PaymentActivity {
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, chooseQr()).setup().get()
        // The QR is shown only after the server has created the payment, so await polls for it.
        await("QR") { payment.findViewById<View>(R.id.imageQR).visibility == View.VISIBLE }
        return payment
    }

    private val PaymentActivity.uuid get() = intent.getStringExtra(PaymentActivity.EXTRA_QR_PAYMENT_UUID)!!
    /**
     * The payload extra is the order as JSON in ServerAPI's Gson.
     */
    private val Intent.order get() = ServerAPI.GSON.fromJson(getStringExtra(PaymentActivity.EXTRA_PAYLOAD), Order::class.java)
    private val PaymentActivity.order get() = intent.order

    /** The waiter leaves the QR screen and confirms the cancel. */
    private fun cancel(payment: PaymentActivity) {
        payment.findViewById<View>(R.id.closeFl).performClick()
        idle()
        // Closing while unpaid shows exactly one confirmation dialog, whose positive button
        // confirms the cancel.
        val confirm = payment.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun paidQrPaymentSavesTheOrderForTheTerminal() {
        val payment = openQrPayment()
        // The server's payment record is JSON text; a fresh payment is in the created state.
        assertTrue(server.payment(payment.uuid)!!.contains("\"state\":\"created\""))
        assertEquals("250.00", payment.findViewById<TextView>(R.id.tvTotall).text.toString())
        assertNotNull(payment.findViewById<ImageView>(R.id.imageQR).drawable)

        server.pay(payment.uuid)
        // After the server marks it paid, the screen shows the paid title once it sees the new
        // state.
        await("paid") { payment.findViewById<TextView>(R.id.titleTv).text == "Чек оплачен" }

        // The paid order is saved locally with sendToTerminal, so it waits to be sent to the
        // terminal for fiscalization.
        assertEquals(Order.NextAction.sendToTerminal, Order.select(db, payment.order.uuid)!!.nextAction)
        payment.findViewById<View>(R.id.buttonCloseSuccessful).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(payment).resultCode)
        assertEquals(payment.order.uuid, ServerAPI.GSON.fromJson(
            shadowOf(payment).resultIntent.getStringExtra(PaymentActivity.EXTRA_PAYLOAD), Order::class.java).uuid)
    }

    @Test
    fun cancelWhileUnpaidDeletesThePayment() {
        val payment = openQrPayment()
        cancel(payment)

        // Cancelling an unpaid payment moves it to canceled on the server and ends the screen with
        // RESULT_CANCELED.
        await("deleted") { server.payment(payment.uuid)!!.contains("\"state\":\"canceled\"") }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).resultCode)
        assertTrue(payment.isFinishing)
    }

    @Test
    fun paidAfterCancelRewritesTheOrderAndTellsTheUser() {
        val payment = openQrPayment()
        // Paid on the server before the cancel, so the cancel finds a payment that has already
        // gone through.
        server.pay(payment.uuid)
        cancel(payment)

        // The order is written only once the screen learns the payment went through; the toast
        // then tells that it was paid but not fiscalized.
        await("order rewritten") { Order.select(db, payment.order.uuid) != null }
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("был оплачен но не фискализирован"))
        // The server keeps the payment paid, so the cancel did not undo it.
        assertTrue(server.payment(payment.uuid)!!.contains("\"state\":\"paid\""))
    }

    @Test
    fun theEReceiptContactGoesWithTheOrderAsEmailOrPhone() {
        // Each call builds a fresh order screen; the order in the started intent carries the
        // payment details.
        val byEmail = chooseQr("anna@example.ru").order.paymentDetails!!
        assertEquals("anna@example.ru" to null, byEmail.email to byEmail.phone)
        // The same field given a phone number fills phone instead, with email left null, and the
        // QR amount is the dialog's 250.00.
        val byPhone = chooseQr("+79001234567").order.paymentDetails!!
        assertEquals(null to "+79001234567", byPhone.email to byPhone.phone)
        assertEquals(BigDecimal("250.00"), byPhone.payments!![SupportedPayment.QRPAY])
    }
}
