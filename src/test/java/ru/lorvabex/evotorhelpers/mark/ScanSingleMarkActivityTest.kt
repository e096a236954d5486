/*
 * Starts ScanSingleMarkActivity with the intent its Launcher builds for one position and checks
 * both ways the activity can end. A scanner broadcast carrying a mark finishes the activity at
 * once, and the Launcher parses the result into a Success holding the position's uuid and the
 * mark. The cancel button finishes it with RESULT_CANCELED, which the Launcher parses into a
 * Cancel.
 */
package ru.lorvabex.evotorhelpers.mark

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evotor.framework.inventory.ProductType
import ru.evotor.integrations.BarcodeBroadcastReceiver
import ru.lorvabex.evotorhelpers.R
import java.math.BigDecimal

/** ScanSingleMarkActivity started through its Launcher: the terminal's scanner reads one mark for one position. */
@RunWith(RobolectricTestRunner::class)
class ScanSingleMarkActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shared by both tests, so the intent it creates and the result it parses come from the same
     * Launcher.
     */
    private val launcher = ScanSingleMarkActivity.Launcher()
    /**
     * The quantity passed is 2500, yet the first test expects the screen to show 1.
     */
    private val position = ScanMarkActivity.Position("p1", "product-1", "Кроссовки", ProductType.SHOES_MARKED,
        BigDecimal("2500"), null, "4601234567890", "шт", null, false)

    private fun start() = Robolectric.buildActivity(ScanSingleMarkActivity::class.java,
        launcher.createIntent(app, ScanSingleMarkActivity.Input(position))).setup().get()

    @Test
    fun scannedMarkIsReturnedForThePosition() {
        // Throws if the activity is missing from the manifest.
        app.packageManager.getActivityInfo(ComponentName(app, ScanSingleMarkActivity::class.java), 0) // declared
        val activity = start()
        val layout = activity.findViewById<android.view.View>(R.id.position_layout)
        assertEquals("Кроссовки", layout.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("1", layout.findViewById<TextView>(R.id.tvQuantity).text.toString())

        val mark = "0104601234567890" + "21" + "A".repeat(67)
        app.sendBroadcast(Intent(BarcodeBroadcastReceiver.ACTION_BARCODE_RECEIVED).putExtra(BarcodeBroadcastReceiver.EXTRA_SCANNED_CODE, mark))
        // Delivers the broadcast. The activity finishes on this mark without any button press.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        // The cast fails unless the parsed result is a Success.
        val result = launcher.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent) as ScanSingleMarkActivity.Success
        assertEquals("p1" to mark, result.positionUuid to result.mark)
    }

    @Test
    fun cancelReturnsNoMark() {
        val activity = start()
        activity.findViewById<android.view.View>(R.id.buttonCancel).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // A cancelled result parses into Cancel, which carries no mark.
        assertTrue(launcher.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent) is ScanSingleMarkActivity.Cancel)
    }
}
