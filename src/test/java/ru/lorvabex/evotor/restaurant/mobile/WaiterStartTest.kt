/*
 * Walks the waiter app's first run on a phone against a LoopbackTerminal that requires PINs. The
 * splash screen leads to activation, a scanned QR pairs the phone, authorization lists the
 * employees allowed on mobile and checks a PIN, and the main screen opens. Each screen is built by
 * Robolectric from the intent the previous one started, so following nextStartedActivity keeps the
 * real order of screens. tearDown stops the terminal and drops its database singletons.
 */
package ru.lorvabex.evotor.restaurant.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.SplashScreenActivity
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.LoopbackTerminal.Companion.awaitMain
import ru.lorvabex.helpers.dialogs.InputDialogFragment

/** The waiter's start, pairing by the terminal's QR, the employee with PIN, the main screen. */
@RunWith(RobolectricTestRunner::class)
class WaiterStartTest {

    private val terminal = LoopbackTerminal()

    @Before
    fun setUp() {
        terminal.start()
        // With the terminal's PIN rule on, picking an employee opens a verify dialog instead of
        // signing in at once.
        terminal.settings.requirePinVerificationForMobile = true
    }

    @After
    fun tearDown() = terminal.stop()

    @Test
    fun waiterPairsPicksAnEmployeeWithPinAndReachesMainActivity() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // With no pairing stored, the splash screen sends the user to activation.
        val toActivation = shadowOf(splash).nextStartedActivity
        assertEquals(ActivationActivity::class.java.name, toActivation.component?.className)

        // The scanner app reads the terminal's QR "ip|token"
        val activation = Robolectric.buildActivity(ActivationActivity::class.java, toActivation).setup().get()
        activation.findViewById<Button>(R.id.buttonScan).performClick()
        val scan = shadowOf(activation).nextStartedActivityForResult
        // The scan result is fed back as if the scanner app had returned it; the text is address
        // and token joined by "|".
        shadowOf(activation).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "127.0.0.1|${LoopbackTerminal.TOKEN}"))
        awaitMain { activation.isFinishing }
        // Reads the phone's own preferences; the terminal's are under renamed files, so these
        // values come from the scan.
        val phone = SettingsHelper(activation)
        assertEquals("127.0.0.1", phone.mobileMasterAddress)
        assertEquals(LoopbackTerminal.TOKEN, phone.mobileToken)
        val toAuthorization = shadowOf(activation).nextStartedActivity
        assertEquals(AuthorizationActivity::class.java.name, toAuthorization.component?.className)

        // Only the employee with the terminal's mobile right is listed; the terminal asks for PINs
        val authorization = Robolectric.buildActivity(AuthorizationActivity::class.java, toAuthorization).setup().get()
        val list = authorization.findViewById<RecyclerView>(R.id.recyclerView)
        // The adapter is set only once the user list has arrived from the terminal.
        awaitMain { list.adapter != null }
        // The cook has only the voice right, so one row remains.
        assertEquals(1, list.adapter!!.itemCount)
        // A manual measure and layout makes the RecyclerView bind its first view holder, which is
        // otherwise not created.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Петрова Анна", row.findViewById<TextView>(android.R.id.text1).text.toString())

        // Clicks the row to open the verify dialog, types pin, confirms, and waits until the
        // dialog is gone, which it is whether the PIN is accepted or refused.
        fun enterPin(pin: String) {
            row.performClick()
            awaitMain { authorization.supportFragmentManager.findFragmentByTag("TAG_VERIFY") != null }
            val dialog = (authorization.supportFragmentManager.findFragmentByTag("TAG_VERIFY") as InputDialogFragment).dialog as AlertDialog
            dialog.findViewById<EditText>(ru.lorvabex.helpers.R.id.et_value).setText(pin)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            awaitMain { authorization.supportFragmentManager.findFragmentByTag("TAG_VERIFY") == null }
        }
        // A wrong PIN gives the invalid-PIN toast and leaves the screen open.
        enterPin("0000")
        assertEquals(authorization.getString(R.string.authorization_pin_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(authorization.isFinishing)

        // Matches the PIN stored for the waiter on the terminal.
        enterPin("1234")
        awaitMain { authorization.isFinishing }
        assertEquals(terminal.waiter.uuid, phone.mobileUser?.uuid)
        // The terminal's catalogue is in the phone's cache
        val db = DatabaseHelper.getInstance(authorization).writableDatabase
        // The catalogue is loaded from the terminal before the main screen is started.
        assertTrue(Product.selectAll(db).any { it.uuid == terminal.latte.uuid })
        val toMain = shadowOf(authorization).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        assertFalse(main.isFinishing)
    }
}
