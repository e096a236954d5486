/*
 * Shows InputDialogFragment from a host activity, idles the main looper so the dialog really
 * appears, then types values and clicks the positive button. The host records every result it
 * receives, so an empty list proves the dialog sent nothing back.
 */
package ru.lorvabex.helpers.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ru.lorvabex.helpers.R

/** InputDialogFragment shown with its layout dialog_input_value: the range check and the result. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InputDialogFragmentTest {

    /**
     * The fragment's result reaches the test only through this DialogCallback implementation.
     */
    class HostActivity : AppCompatActivity(), DialogCallback {
        val results = mutableListOf<Pair<Int, Intent>>()
        override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
            results += resultCode to intent
        }
    }

    @Test
    fun valueBelowTheMinimumIsRejectedAndAValidOneIsReturned() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The value 100 is expected on the neutral button. The payload is expected back unchanged
        // in the result intent.
        InputDialogFragment.newCurrencyInstance("Сумма", BigDecimal("100"), payload = "order-1")
            .show(activity.supportFragmentManager, null)
        // show() commits its transaction asynchronously, so the looper must run before the dialog
        // exists.
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.fragments.single() as InputDialogFragment
        val dialog = fragment.dialog as AlertDialog
        assertTrue(dialog.isShowing)
        val field = dialog.findViewById<EditText>(R.id.et_value)
        assertNotNull("layout dialog_input_value not inflated", field)
        assertEquals("Введите значение", field.hint.toString())
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text.contains("100"))

        // 0 is below the minimum: the click must set an error on the field, keep the dialog open
        // and send no result.
        field.setText("0")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(field.error)
        assertTrue(dialog.isShowing)
        assertTrue(activity.results.isEmpty())

        field.setText("12.5")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A valid value clears the error and closes the dialog. Exactly one RESULT_OK result is
        // sent, carrying the typed text 12.5 and the payload.
        assertNull(field.error)
        assertFalse(dialog.isShowing)
        val (code, intent) = activity.results.single()
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("12.5", InputDialogFragment.getValue(intent))
        assertEquals("order-1", InputDialogFragment.getPayload(intent))
    }
}
