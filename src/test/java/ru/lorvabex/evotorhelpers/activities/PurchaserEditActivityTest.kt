/*
 * Checks the purchaser screen and the purchaser text formatting. The first test builds the intent
 * with PurchaserEditActivity.Launcher, opens the screen on a legal entity and reads the first
 * pager page through its fragment. It then saves invalid and valid INNs and decodes the result
 * with the same Launcher. The second test checks the short and full descriptions
 * PurchaserFormatHelper gives for a natural person, a legal entity and null.
 */
package ru.lorvabex.evotorhelpers.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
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
import ru.evotor.framework.receipt.DocumentType
import ru.evotor.framework.receipt.Purchaser
import ru.evotor.framework.receipt.PurchaserType
import ru.lorvabex.evotorhelpers.PurchaserFormatHelper
import ru.lorvabex.evotorhelpers.R
import java.util.GregorianCalendar

/** PurchaserEditActivity started through its Launcher: the purchaser's tab, INN checked, the purchaser saved back. */
@RunWith(RobolectricTestRunner::class)
class PurchaserEditActivityTest {

    @Test
    fun editsAndSavesALegalEntity() {
        // One Launcher builds the intent and later parses the result, so both ends of the contract
        // are covered.
        val launcher = PurchaserEditActivity.Launcher()
        val intent = launcher.createIntent(RuntimeEnvironment.getApplication(),
            PurchaserEditActivity.Input(Purchaser("ООО Ромашка", "7707083893", null, null, null, PurchaserType.LEGAL_ENTITY)))
        // Throws if the activity is missing from the manifest, which makes this line a check that
        // it is declared.
        RuntimeEnvironment.getApplication().let { it.packageManager.getActivityInfo(android.content.ComponentName(it, PurchaserEditActivity::class.java), 0) } // declared
        val activity = Robolectric.buildActivity(PurchaserEditActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The legal-entity tab opens, filled from the purchaser passed in.
        assertEquals(0, activity.binding.pager.currentItem)
        // "f0" is the tag FragmentStateAdapter gives the page fragment for item id 0.
        val page = activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
        val name = page.findViewById<TextInputLayout>(R.id.namell)
        val inn = page.findViewById<TextInputLayout>(R.id.innNumberLL)
        assertEquals("ООО Ромашка", name.editText!!.text.toString())
        // The remove button is shown when the screen opens with a purchaser.
        assertEquals(View.VISIBLE, activity.binding.buttonRemove.visibility)

        // An INN of letters is refused and the screen stays; digits are saved.
        inn.editText!!.setText("77O7")
        activity.binding.saveBtn.performClick()
        assertEquals("ИНН может содержать только цифры", inn.error)
        assertFalse(activity.isFinishing)
        // A blank INN is refused with a different message from the one for letters.
        inn.editText!!.setText(" ")
        activity.binding.saveBtn.performClick()
        assertEquals("Введите  ИНН", inn.error)

        name.editText!!.setText("ООО Лютик")
        // The spaces around the INN are dropped in the saved purchaser, as the expected result
        // below shows.
        inn.editText!!.setText(" 500100732259 ")
        activity.binding.saveBtn.performClick()
        assertNull(inn.error)
        assertTrue(activity.isFinishing)
        // Turns the shadowed result code and intent back into the Launcher's result type.
        val result = launcher.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        assertEquals(Activity.RESULT_OK, result.result)
        // The whole Purchaser is compared, so the name change and the trimmed INN must both be
        // carried back.
        assertEquals(Purchaser("ООО Лютик", "500100732259", null, null, null, PurchaserType.LEGAL_ENTITY), result.purchaser)
    }

    @Test
    fun purchaserIsDescribedShortAndInFull() {
        // Months count from 0, so 4 is May, matching the "09 мая 1990" expected below.
        val birth = GregorianCalendar(1990, 4, 9).time
        val person = Purchaser("Иванов Иван", null, birth, DocumentType.PASSPORT_RF, "4510 123456", PurchaserType.NATURAL_PERSON)
        // The short form holds only the document number and birth date, one line each with a
        // trailing newline.
        assertEquals("Номер документа: 4510 123456\nДата рождения: 09 мая 1990\n", PurchaserFormatHelper.description(person))
        assertEquals("Покупатель\nФизическое лицо\n\nИванов Иван\n21 Паспорт гражданина РФ\n4510 123456\n09 мая 1990\n",
            PurchaserFormatHelper.fullDescription(person))
        // For a legal entity the short form is just the INN line.
        assertEquals("7707083893\n", PurchaserFormatHelper.description(
            Purchaser("ООО Ромашка", "7707083893", null, null, null, PurchaserType.LEGAL_ENTITY)))
        // Without a purchaser a fixed text is returned instead of an empty string.
        assertEquals("Реквизиты покупателя отсутсвуют", PurchaserFormatHelper.description(null))
    }
}
