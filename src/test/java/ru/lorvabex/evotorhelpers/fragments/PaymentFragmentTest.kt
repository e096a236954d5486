/*
 * Hosts PaymentFragment in a plain activity with a spare container and pays a sell receipt in two
 * steps through its payment dialogs. TerminalStore holds the terminal's receipts as shared static
 * state. The test takes positions from a template receipt, resets the store, and then reads back
 * the receipt the fragment closed, using the uuid the host got in onSuccess. pay() taps a payment
 * button, fills in or skips InputPaymentValueDialog, and drains the main looper after each step so
 * the fragment's updates land before the next assertion. tearDown resets the store so receipts do
 * not carry over into other tests.
 */
package ru.lorvabex.evotorhelpers.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.Purchaser
import ru.evotor.framework.receipt.Receipt
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.SellReceipt
import ru.lorvabex.evotorhelpers.dialogs.InputPaymentValueDialog
import ru.lorvabex.evotorhelpers.getPaymentsWithChanges
import ru.lorvabex.evotorhelpers.getTotal

/** PaymentFragment in the screen of an app that sells: paid in two parts, cash then card, and the sell receipt printed by the terminal. */
@RunWith(RobolectricTestRunner::class)
class PaymentFragmentTest {

    /** The selling app's screen hosting the fragment. */
    class Host : AppCompatActivity(), PaymentFragment.OnPaymentProcessedListener {
        /**
         * Set by onSuccess. It stays null unless the fragment reports a closed receipt.
         */
        var receiptUuid: String? = null
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A container id different from android.R.id.content, so the fragment is added into
            // this FrameLayout.
            setContentView(FrameLayout(this).apply { id = android.R.id.content + 1 })
        }
        override fun onSuccess(fragment: PaymentFragment, receiptUuid: String, purchaser: Purchaser?) { this.receiptUuid = receiptUuid }
    }

    @After
    fun tearDown() = TerminalStore.reset()

    private fun pay(host: Host, button: Int, value: String?) {
        host.findViewById<TextView>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (host.supportFragmentManager.findFragmentByTag("InputValueDialog") as InputPaymentValueDialog).dialog as AlertDialog
        // A null value presses the neutral button, which pays the whole remaining amount. Any
        // other value is typed into et_value and confirmed with the positive button.
        if (value == null) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        else {
            dialog.findViewById<TextView>(R.id.et_value).text = value
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun paidInCashAndCardThenPrinted() {
        // Only the template's positions are kept. The reset below clears the template, so the
        // store then holds just the receipt the fragment creates.
        val positions = SellReceipt.put("template").positions
        TerminalStore.reset()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content + 1, PaymentFragment.newSellInstance("app-1", positions)).commitNow()

        // startsWith leaves room for the decimal part of the formatted amount. The template's
        // positions come to 390.
        assertTrue(host.findViewById<TextView>(R.id.textToPay).text.startsWith("390"))
        pay(host, R.id.buttonCash, "300")
        // 390 minus 300 in cash leaves 90 to pay.
        assertTrue(host.findViewById<TextView>(R.id.textToPay).text.startsWith("90"))
        // The rest (90.00) by card closes the receipt on the terminal.
        pay(host, R.id.buttonCard, null)

        val receipt = TerminalStore.receipts[host.receiptUuid]!!
        assertEquals(Receipt.Type.SELL, receipt.header.type)
        // compareTo ignores scale, so both 390.00 and 390 pass.
        assertEquals(0, receipt.getTotal().compareTo(java.math.BigDecimal("390")))
        // Cash keeps the typed 300, while the card payment carries the remainder formatted with
        // two decimals as 90.00.
        assertEquals(mapOf(PaymentType.CASH to "300", PaymentType.ELECTRON to "90.00"),
            receipt.getPaymentsWithChanges().mapValues { it.value.toPlainString() })
    }
}
