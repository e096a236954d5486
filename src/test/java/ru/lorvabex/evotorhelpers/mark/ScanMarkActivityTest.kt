/*
 * Starts ScanMarkActivity with the intent its Launcher builds from an Input of two marked
 * positions. It then feeds the activity scanner reads through the same broadcast the terminal
 * sends. Each mark lands on the position whose barcode sits in the mark's GTIN, and a repeated
 * mark is refused with a toast. buttonDone ends the activity with a result that the Launcher
 * parses back into a Success carrying the positions, their marks and the payload. The list fills
 * asynchronously, so the test polls until both rows exist before tapping.
 */
package ru.lorvabex.evotorhelpers.mark

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.evotor.framework.inventory.ProductType
import ru.evotor.integrations.BarcodeBroadcastReceiver
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotor.restaurant.rows
import java.math.BigDecimal

/** ScanMarkActivity started through its Launcher: marks read by the terminal's scanner are laid on the positions. */
@RunWith(RobolectricTestRunner::class)
class ScanMarkActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * GTIN 04601234567890 contains the Кроссовки barcode, and milkMark's 04607654321098 contains
     * the Молоко barcode.
     */
    private val shoesMark = "0104601234567890" + "21" + "A".repeat(67)
    private val milkMark = "0104607654321098" + "21" + "B".repeat(20)

    /**
     * Builds a position with quantity ten whose barcode is matched against the GTIN in each mark.
     */
    private fun position(uuid: String, name: String, type: ProductType, barcode: String) =
        ScanMarkActivity.Position(uuid, "product-$uuid", name, type, BigDecimal.TEN, null, barcode, "шт", null, false)

    private fun scan(code: String) {
        // Uses the same action and extra as the scanner broadcast. Idling delivers it to the
        // activity's receiver.
        app.sendBroadcast(Intent(BarcodeBroadcastReceiver.ACTION_BARCODE_RECEIVED).putExtra(BarcodeBroadcastReceiver.EXTRA_SCANNED_CODE, code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scannedMarksAreCollectedOnTheirPositions() {
        val launcher = ScanMarkActivity.Launcher()
        val input = ScanMarkActivity.Input(listOf(
            position("p1", "Кроссовки", ProductType.SHOES_MARKED, "4601234567890"),
            position("p2", "Молоко", ProductType.DAIRY_MARKED, "4607654321098")
        ), ScanMarkActivity.CompareMark.required, payload = "order-7")
        // getActivityInfo throws if the activity is missing from the manifest, so this fails
        // before the activity is built.
        RuntimeEnvironment.getApplication().let { it.packageManager.getActivityInfo(android.content.ComponentName(it, ScanMarkActivity::class.java), 0) } // declared
        val activity = Robolectric.buildActivity(ScanMarkActivity::class.java, launcher.createIntent(app, input)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to 5 seconds for both positions to reach the adapter.
        while (list.adapter!!.itemCount < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        // Each mark's row is laid out on screen, and tapping one rescans its mark.
        val rows = activity.rows(R.id.recyclerView)
        assertEquals(2, rows.size)
        rows[0].performClick()
        assertEquals(ScanSingleMarkActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        scan(milkMark)
        // The same mark again would go to the one position left without a mark: refused.
        scan(milkMark)
        assertEquals("Эта марка уже добавлена", ShadowToast.getTextOfLatestToast())
        // The shoes mark goes to Кроссовки, so both positions now hold a mark.
        scan(shoesMark)
        assertEquals("Проверка марок", activity.supportActionBar?.title)

        activity.findViewById<android.view.View>(R.id.buttonDone).performClick()
        assertTrue(activity.isFinishing)
        // parseResult reads the OK result intent. The cast fails if the result is not a Success.
        val result = launcher.parseResult(Activity.RESULT_OK, shadowOf(activity).resultIntent) as ScanMarkActivity.Success
        assertEquals(mapOf("p1" to shoesMark, "p2" to milkMark), result.positions.associate { it.positionUuid to it.mark })
        assertEquals("order-7", result.payload)
        // getCheckedMark gathers the marks of the returned positions into a set.
        assertEquals(setOf(shoesMark, milkMark), result.positions.getCheckedMark())
    }
}
