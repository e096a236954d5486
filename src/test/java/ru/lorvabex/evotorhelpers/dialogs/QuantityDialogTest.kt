/*
 * Drives QuantityDialog through a bare AppCompatActivity under Robolectric and reads what the
 * dialog posts to the fragment manager as a fragment result. show() registers a listener on
 * RESULT_KEY before showing the dialog, so every posted Bundle lands in results. press() clicks a
 * dialog button and drains the main looper, so dismissal and result delivery finish before the
 * assertions run. Each show() call builds a new activity, but results is shared by all dialogs
 * within one test.
 */
package ru.lorvabex.evotorhelpers.dialogs

import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.lorvabex.evotorhelpers.R
import java.math.BigDecimal

/** QuantityDialog shown by a selling app's screen: ± on the quantity, and the result under RESULT_KEY. */
@RunWith(RobolectricTestRunner::class)
class QuantityDialogTest {

    /**
     * Collects every Bundle delivered under RESULT_KEY. A confirmed press is expected to add
     * exactly one, and a refused one none.
     */
    private val results = mutableListOf<Bundle>()

    private fun show(): AlertDialog {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The listener is tied to the activity's lifecycle, so it fires only while the activity is
        // started, which setup() ensures.
        activity.supportFragmentManager.setFragmentResultListener(QuantityDialog.RESULT_KEY, activity) { _, bundle -> results += bundle }
        QuantityDialog.newInstance(BigDecimal("2"), payload = "row-3", productName = "Кофе").show(activity.supportFragmentManager, null)
        // show() only commits a transaction. Idling the main looper creates the fragment and its
        // dialog, so the lookup below finds them.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if more than one fragment is attached, which is why each call builds its
        // own activity.
        return (activity.supportFragmentManager.fragments.single() as QuantityDialog).dialog as AlertDialog
    }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        // A button click posts the result and the dismissal. Without idling, results would still
        // be empty when checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun plusAndMinusThenContinueReturnTheQuantity() {
        val dialog = show()
        assertEquals("Кофе", dialog.findViewById<TextView>(R.id.textViewProduct).text.toString())
        val field = dialog.findViewById<EditText>(R.id.editTextQuantity)
        assertEquals("2", field.text.toString())
        // Plus adds one to the typed quantity: 2 becomes 3.
        dialog.findViewById<View>(R.id.buttonPlus).performClick()
        assertEquals("3", field.text.toString())
        // Minus stops at zero.
        field.setText("0.5")
        dialog.findViewById<View>(R.id.buttonMinus).performClick()
        // 0.5 minus one would be -0.5, so the field ends at 0.
        assertEquals("0", field.text.toString())

        field.setText("2.50")
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        val result = results.single()
        // BigDecimal.equals also compares scale, so this passes only if the typed two decimals are
        // kept: 2.5 would not match 2.50.
        assertEquals(BigDecimal("2.50"), QuantityDialog.getQuantity(result))
        // The payload given to newInstance comes back unchanged next to the quantity.
        assertEquals("row-3", QuantityDialog.getPayload(result))
    }

    @Test
    fun badOrNegativeQuantityIsRefusedAndDeleteGivesZero() {
        val dialog = show()
        val field = dialog.findViewById<EditText>(R.id.editTextQuantity)
        field.setText("-1")
        // A negative value shows the refusal toast and posts no result, so results stays empty.
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Количество не должно быть отрицательным", ShadowToast.getTextOfLatestToast())
        assertTrue(results.isEmpty())

        // A second dialog on a new activity. Because the refusal left results empty, single() here
        // sees only this dialog's result.
        val other = show()
        other.press(AlertDialog.BUTTON_NEUTRAL)
        // signum() is 0 for any zero whatever its scale, so this holds whether the neutral button
        // posts 0 or 0.000.
        assertEquals(0, QuantityDialog.getQuantity(results.single()).signum())
    }
}
