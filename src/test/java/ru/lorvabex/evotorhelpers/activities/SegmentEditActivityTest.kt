/*
 * Opens SegmentEditActivity with the intent from its getIntent, passing a product and a group,
 * with group selection allowed and a payload. It checks that the list, the breadcrumbs and the
 * action bar exist, then triggers the save menu item directly. The result intent is read back with
 * the activity's own getSegment and getPayload helpers.
 */
package ru.lorvabex.evotorhelpers.activities

import android.app.Activity
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.data.SegmentItem

/** SegmentEditActivity (the voice quick-products picker) started with its layout; Save returns the chosen segment. */
@RunWith(RobolectricTestRunner::class)
class SegmentEditActivityTest {

    @Test
    fun startsWithItsLayoutAndSaveReturnsTheSegmentAndPayload() {
        // The third SegmentItem argument marks the item as a group; allowSelectGroups lets that
        // group be returned.
        val intent = SegmentEditActivity.getIntent(
            RuntimeEnvironment.getApplication(),
            listOf(SegmentItem("p-1", "Борщ", false), SegmentItem("g-1", "Супы", true)),
            allowSelectGroups = true,
            payload = "quick"
        )
        val controller = Robolectric.buildActivity(SegmentEditActivity::class.java, intent).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(activity.findViewById<ListView>(R.id.listView))
        assertNotNull(activity.findViewById<TextView>(R.id.textBreadcrumbs))
        assertNotNull(activity.supportActionBar)

        // Calls the handler with a RoboMenuItem instead of inflating and clicking the menu.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.actionSave))

        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Both items come back in the order they were passed, the group included.
        assertEquals(listOf("p-1", "g-1"), SegmentEditActivity.getSegment(result).map { it.uuid })
        // The payload is passed through unchanged for the caller to use.
        assertEquals("quick", SegmentEditActivity.getPayload(result))
    }
}
