/*
 * Opens ComboPaymentActivity with the intent from ComboPaymentActivity.start, for a stored receipt
 * of 351.00 with 200.00 already paid in cash. It finds the cash button among the payment buttons
 * and clicks it, which opens InputPaymentValueDialog. The test enters amounts there: one above the
 * 151.00 remainder is refused, and a smaller one finishes the activity. The integrationResult
 * bundle then names the cash payment system and the amount entered.
 */
package ru.lorvabex.evotorhelpers.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evotor.framework.TerminalStore
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.SellReceipt
import ru.lorvabex.evotorhelpers.dialogs.InputPaymentValueDialog

/** ComboPaymentActivity as the terminal opens it for a receipt part-paid: one more part paid in cash. */
@RunWith(RobolectricTestRunner::class)
class ComboPaymentActivityTest {

    @After
    fun tearDown() = TerminalStore.reset()

    @Test
    fun paysAPartOfTheRestInCash() {
        // 351.00 to pay, 200.00 already paid.
        SellReceipt.put(paid = "200.00", change = "0")
        val intent = ComboPaymentActivity.start(RuntimeEnvironment.getApplication(), "receipt-1", "app-1", allowComboPayments = true)
        // getActivityInfo throws if the activity is not declared in the manifest, so this line
        // checks the declaration.
        RuntimeEnvironment.getApplication().let { it.packageManager.getActivityInfo(android.content.ComponentName(it, ComboPaymentActivity::class.java), 0) } // declared
        val activity = Robolectric.buildActivity(ComboPaymentActivity::class.java, intent).setup().get()
        // Runs the main-thread work queued while the activity was set up, before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.findViewById<TextView>(R.id.textToPay).text.startsWith("151"))
        // The payment buttons sit in the first child of buttonContainer; single() fails unless
        // exactly one of them reads Наличные.
        val buttons = (activity.findViewById<LinearLayout>(R.id.buttonContainer).getChildAt(0) as LinearLayout)
        val cash = (0 until buttons.childCount).map { buttons.getChildAt(it) as Button }.single { it.text == "Наличные" }
        cash.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The dialog is found by its fragment tag, so a change to that tag breaks this lookup.
        val dialogFragment = activity.supportFragmentManager.findFragmentByTag("InputValueDialog") as InputPaymentValueDialog
        val dialog = dialogFragment.dialog as AlertDialog
        val value = dialog.findViewById<EditText>(R.id.et_value)
        // More than the rest is refused.
        value.setText("200")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The refusal is shown on the field itself, and the activity keeps running.
        assertEquals("Значение должно быть меньше 151.00", value.error)
        assertFalse(activity.isFinishing)

        // Within the remainder, so it is accepted; the result reports it as the string "100.50".
        value.setText("100.50")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        // The result bundle the activity built for the terminal: a selected payment, its amount
        // and the id of the cash payment system.
        val result = activity.integrationResult!!
        assertEquals("SELECTED", result.getString("type"))
        assertEquals("100.50", result.getString("total"))
        assertEquals("ru.evotor.paymentSystem.cash.base", result.getString("paymentSystemId"))
    }
}
