/*
 * Drives activation of the payment service from the waiter's settings screen. The test registers a
 * code on the cloud server, types a code into ActivationPaymentDialog and waits for the toast that
 * reports the answer. It then checks the stored server token, the settings buttons, and whether
 * PaymentAPI now accepts a payment.
 */
package ru.lorvabex.evotor.restaurant.fragments.mobile

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.apis.PaymentAPI
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentReceipt
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentRequest
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport.app
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport.await
import java.util.UUID

/** The payment service activated from the waiter's settings with a code registered in the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class ActivationPaymentTest {

    /**
     * JUnit builds a new test instance per test, so each test starts its own server here and stops
     * it in tearDown.
     */
    private val server = CloudTestSupport.startCloud()

    @After
    fun tearDown() = server.stop()

    /** Opens the waiter's settings, taps "activate" and sends [code] from the dialog. */
    private fun activate(code: String): View {
        // WorkManager is initialised before the activity is built.
        CloudTestSupport.initWorkManager()
        // MainActivity is built without the splash start.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_restaurant_settings, 0)
        // Idling commits the fragment transaction started from the drawer, so the settings
        // fragment and its view exist.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = main.supportFragmentManager.findFragmentByTag("settingsFragment")!!.requireView()
        settings.findViewById<View>(R.id.activitate_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails the test if the dialog did not open or opened twice.
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<ActivationPaymentDialog>().single()
        dialog.requireView().findViewById<EditText>(R.id.editCode).setText(code)
        // The toast count is taken before sending, so the wait below ends on the first new toast,
        // whether it reports success or an error.
        val toasts = ShadowToast.shownToastCount()
        dialog.requireView().findViewById<View>(R.id.buttonStart).performClick()
        await("activation answer") { ShadowToast.shownToastCount() > toasts }
        return settings
    }

    /**
     * Each call creates a payment with a new random uuid and blocks on the suspend call. The HTTP
     * status shows whether the stored token is accepted.
     */
    private fun createPayment() = runBlocking {
        val uuid = UUID.randomUUID().toString()
        PaymentAPI.API.create(PaymentRequest(uuid, PaymentReceipt("10.00")))
    }

    @Test
    fun codeActivatesThePaymentService() {
        // registerCode returns the token that activating with this code must store.
        val token = server.registerCode("4711")
        // Before activation the payment API rejects the request with 401.
        assertEquals(401, createPayment().code())

        val settings = activate("4711")

        assertEquals("Успешно подключено.", ShadowToast.getTextOfLatestToast())
        // The token received for the code is saved in the settings.
        assertEquals(token, SettingsHelper(app).serverToken)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.qr_status_tv).visibility)
        // After success the status text is shown and the activate button is hidden.
        assertEquals(View.INVISIBLE, settings.findViewById<View>(R.id.activitate_btn).visibility)
        assertEquals(200, createPayment().code())
    }

    @Test
    fun wrongCodeShowsTheServersError() {
        server.registerCode("4711")
        activate("1234")

        // The toast carries the server's error text; the assertion message prints the actual toast
        // if the text does not match.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Неверный код активации"))
        // A rejected code leaves no token stored.
        assertNull(SettingsHelper(app).serverToken)
    }
}
