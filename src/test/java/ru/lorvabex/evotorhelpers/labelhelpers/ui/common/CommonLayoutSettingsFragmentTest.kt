/*
 * Shows CommonLayoutSettingsFragment inside an activity that owns CommonSettingsViewModel, so the
 * fragment and the test share one commonSettings object. The test seeds that object before the
 * fragment is added and checks that the fragment loads it into the size spinner and the margin
 * fields. It then edits fields and calls saveSettings(). On success that call writes back to the
 * model. When a field is bad it returns false and leaves the model as it was. The main looper is
 * idled after each spinner change so the selection handling runs before fields are read.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.common

import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import ru.lorvabex.evotorhelpers.R

/** CommonLayoutSettingsFragment in a label-designer screen: label size and margins edited into the shared view model. */
@RunWith(RobolectricTestRunner::class)
class CommonLayoutSettingsFragmentTest {

    class Host : AppCompatActivity() {
        /**
         * Scoped to the activity. The test reads and writes settings through this instance.
         */
        val model: CommonSettingsViewModel by viewModels()
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = android.R.id.content + 1 })
        }
    }

    @Test
    fun presetSizeAndMarginsAreSavedAndABadValueIsRefused() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // Seeded before the fragment exists, so its views are filled from these values. The size
        // 58 x 40 matches a preset.
        host.model.commonSettings.apply { width = 58; height = 40; marginLeft = 2 }
        val fragment = CommonLayoutSettingsFragment.newInstance()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content + 1, fragment).commitNow()
        ShadowLooper.idleMainLooper()
        fun field(id: Int) = host.findViewById<EditText>(id)

        val spinner = host.findViewById<Spinner>(R.id.spinnerSize)
        assertEquals("58 x 40", spinner.selectedItem)
        // A preset size locks the width and height fields.
        assertFalse(field(R.id.editTextWidth).isEnabled)
        assertEquals("2", field(R.id.editTextLeft).text.toString())

        // A preset fills the size; "Другой" lets it be typed.
        spinner.setSelection(3); ShadowLooper.idleMainLooper()
        // Spinner position 3 is the 43 x 25 preset.
        assertEquals("43" to "25", field(R.id.editTextWidth).text.toString() to field(R.id.editTextHeight).text.toString())
        field(R.id.editTextTop).setText("3")
        // Top is typed as 3 and left keeps the seeded 2, so the saved width, height, top and left
        // are 43, 25, 3 and 2.
        assertTrue(fragment.saveSettings())
        host.model.commonSettings.run { assertEquals(listOf(43, 25, 3, 2), listOf(width, height, marginTop, marginLeft)) }

        // Spinner position 0 is the free size entry, which unlocks the size fields.
        spinner.setSelection(0); ShadowLooper.idleMainLooper()
        assertTrue(field(R.id.editTextWidth).isEnabled)
        field(R.id.editTextWidth).setText("сорок")
        // A non-numeric width fails the save, sets an error on the field and leaves the model's
        // width at 43.
        assertFalse(fragment.saveSettings())
        assertNotNull(field(R.id.editTextWidth).error)
        assertEquals(43, host.model.commonSettings.width)
    }
}
