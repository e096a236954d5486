/*
 * Drives CustomLayoutActivity from the intent built by newInstance and adds fields through
 * onNavigationItemSelected. It then lays out and clicks the element rows, saves through the menu
 * and renders the returned JSON with LabelRenderHelper. The second test adds an image, deletes it
 * through the confirmation dialog and expects its drawer item to be enabled again. Native graphics
 * mode is needed because the first test counts dark pixels in the rendered bitmap, and real
 * drawing is what makes those pixels.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.custom

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.labelhelpers.LabelRenderHelper
import ru.lorvabex.evotorhelpers.labelhelpers.data.ProductData
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CommonLayoutSettings
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CustomLayoutSettings
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.LayoutRenderSettings

/** The label designer started as a settings screen starts it: fields added from its drawer, saved, and the label rendered from the saved layout. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomLayoutActivityTest {

    @Test
    fun designedLabelIsSavedAndRendered() {
        val app = RuntimeEnvironment.getApplication()
        val intent = CustomLayoutActivity.newInstance(app, CustomLayoutSettings(), CommonLayoutSettings(), false)
        // getActivityInfo throws NameNotFoundException if the activity is missing from the
        // manifest; the result is discarded, so the call alone is the check.
        RuntimeEnvironment.getApplication().let { it.packageManager.getActivityInfo(android.content.ComponentName(it, CustomLayoutActivity::class.java), 0) } // declared
        val activity = Robolectric.buildActivity(CustomLayoutActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val help = activity.findViewById<View>(R.id.textHelp)
        assertTrue("an empty label shows its help text", help.isShown)

        val drawer = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Each selection adds one element and disables its drawer item, so three rows are expected
        // below.
        listOf(R.id.nav_product_name, R.id.nav_price, R.id.nav_barcode).forEach { activity.onNavigationItemSelected(drawer.findItem(it)) }
        // Product fields go on the label once: their drawer items are switched off.
        assertTrue(!drawer.findItem(R.id.nav_price).isEnabled)
        assertTrue(!help.isShown)

        // The screen lays out a row per element; tapping its name opens the element's position editor, back closes it.
        activity.window.decorView.run {
            // Measuring the whole window lays out the RecyclerView, and only then do its rows
            // exist as children.
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 3000)
        }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewPrinterElements)
        assertEquals(3, list.childCount)
        // Row 1 is the second of the three elements; tapping its name shows the position editor.
        list.getChildAt(1).findViewById<View>(R.id.textViewElementName).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.newPositionSettingsView).visibility)
        // Back closes the editor rather than the screen; the activity keeps running and is saved
        // next.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.newPositionSettingsView).visibility)
        // clickMenuItem returns true only when the item exists and was dispatched.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.actionSave))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The !! makes the test fail if the result intent carries no layout JSON.
        val json = CustomLayoutActivity.getConstraintLayoutJson(shadowOf(activity).resultIntent)!!
        assertTrue(json, json.contains("product_name") && json.contains("price"))

        val settings = LayoutRenderSettings(customSettings = CustomLayoutSettings().apply { constraintLayoutJson = json },
            mode = LayoutRenderSettings.Mode.custom)
        val label = LabelRenderHelper(settings).renderSelfLayout(ProductData("Молоко 1 л", "89.90", "4600000000008", "123"), null, app)
        assertEquals(239, label.width)
        assertEquals(159, label.height)
        // Counts every pixel whose red channel is below 128, scanning all rows and columns; more
        // than 100 such pixels means something was drawn.
        val dark = (0 until label.height).sumOf { y -> (0 until label.width).count { x -> Color.red(label.getPixel(x, y)) < 128 } }
        assertTrue("nothing was drawn on the label", dark > 100)
    }

    @Test
    fun deletingTheImageEnablesItsDrawerItemAgain() {
        val intent = CustomLayoutActivity.newInstance(RuntimeEnvironment.getApplication(), CustomLayoutSettings(), CommonLayoutSettings(), false)
        val activity = Robolectric.buildActivity(CustomLayoutActivity::class.java, intent).setup().get()
        val image = activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_image)
        activity.onNavigationItemSelected(image)
        // Adding the image switches its drawer item off, just as with the product fields.
        assertTrue(!image.isEnabled)

        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewPrinterElements)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        // Row 0 is the only element, the image; its delete button asks for confirmation first.
        list.getChildAt(0).findViewById<View>(R.id.imageButtonDelete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After confirming, the list is empty, and the image item is expected to be enabled again.
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue("the image can be added again", image.isEnabled)
    }
}
