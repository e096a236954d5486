/*
 * Starts SelectSingleMarkActivity with one already scanned mark and two candidate positions, then
 * checks the ways a position can be chosen for it. Pressing Done with nothing selected shows a
 * toast and keeps the screen open. Typing a barcode prefix filters the list, and a row picked then
 * confirmed finishes the activity with that position's uuid and the mark. A scanner broadcast
 * carrying a product barcode picks the matching position directly, while an unknown barcode shows
 * a toast and leaves the list open. result() parses the activity's result through the same
 * Launcher that built its intent.
 */
package ru.lorvabex.evotorhelpers.mark

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.math.BigDecimal

/** SelectSingleMarkActivity started through its Launcher: a scanned mark is given to the position picked or scanned. */
@RunWith(RobolectricTestRunner::class)
class SelectSingleMarkActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher = SelectSingleMarkActivity.Launcher()
    /**
     * Its GTIN 04607654321098 contains the Молоко barcode 4607654321098.
     */
    private val mark = "0104607654321098" + "21" + "B".repeat(20)

    private fun position(uuid: String, name: String, barcode: String) =
        ScanMarkActivity.Position(uuid, "product-$uuid", name, ProductType.DAIRY_MARKED, BigDecimal.TEN, null, barcode, "шт", null, false)

    /**
     * The prefix 46076 used below matches only Молоко's barcode, since Кефир's barcode begins
     * 4601.
     */
    private fun start() = Robolectric.buildActivity(SelectSingleMarkActivity::class.java, launcher.createIntent(app,
        SelectSingleMarkActivity.Input(mark, listOf(position("p1", "Кефир", "4601111111111"), position("p2", "Молоко", "4607654321098"))))
    ).setup().get()

    /**
     * picked.result is the raw result code, which the first test compares with RESULT_OK.
     */
    private fun result(activity: Activity) = launcher.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)

    private fun scan(code: String) {
        app.sendBroadcast(Intent(BarcodeBroadcastReceiver.ACTION_BARCODE_RECEIVED).putExtra(BarcodeBroadcastReceiver.EXTRA_SCANNED_CODE, code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pickedPositionGetsTheMark() {
        // Throws if the activity is missing from the manifest.
        app.packageManager.getActivityInfo(ComponentName(app, SelectSingleMarkActivity::class.java), 0) // declared
        val activity = start()
        assertEquals(mark, activity.findViewById<TextView>(R.id.tvMark).text.toString())
        val list = activity.findViewById<ListView>(R.id.list_view)
        assertEquals(2, list.adapter.count)

        // Done with nothing chosen keeps the list open.
        activity.findViewById<android.view.View>(R.id.buttonDone).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Выберите позицию", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // Filtered by the start of a barcode (the filter runs off the main thread), then the one row left is picked.
        activity.findViewById<EditText>(R.id.et_filter).setText("46076")
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds until the filter leaves a single row.
        while (list.adapter.count != 1 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        assertEquals(1, list.adapter.count)
        // Clicks row 0 of the filtered adapter, which is Молоко rather than the first row of the
        // full list.
        shadowOf(list).performItemClick(0)
        activity.findViewById<android.view.View>(R.id.buttonDone).performClick()

        assertTrue(activity.isFinishing)
        val picked = result(activity)
        // p2 is Молоко, the only row left after filtering.
        assertEquals(listOf(Activity.RESULT_OK, "p2", mark), listOf(picked.result, picked.positionUuid, picked.mark))
    }

    @Test
    fun scannedBarcodeChoosesItsPositionAndAnUnknownOneKeepsTheList() {
        val activity = start()
        // A plain product barcode, not a mark, selects the position whose barcode equals it, and
        // the activity finishes at once.
        scan("4601111111111")
        assertTrue(activity.isFinishing)
        assertEquals("p1", result(activity).positionUuid)

        // A fresh activity for the unknown barcode case.
        val other = start()
        scan("4600000000000")
        // No position has this barcode, so the toast names it.
        assertEquals("Товар со штрихкодом 4600000000000 не найден.", ShadowToast.getTextOfLatestToast())
        // The list stays open for a manual pick.
        assertFalse(other.isFinishing)
    }
}
