/*
 * Drives the kiosk's voice screens under Robolectric one activity at a time. Each test builds an
 * activity, clicks its views, reads the intent that activity started, and builds the next screen
 * from that intent, so screens are chained by hand rather than by a task stack. Before each test
 * the app database gets a two-product catalogue, and after each test the loopback terminal's
 * databases are reset. paired() writes a terminal address, token, user and the microphone grant,
 * so tests can begin past set-up. Dialogs are looked up by fragment tag after idling the main
 * looper, and what screens save is read back through SettingsHelper.
 */
package ru.lorvabex.evotor.restaurant.voice

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.ActivationActivity
import ru.lorvabex.evotor.restaurant.mobile.LoopbackTerminal
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceOrderActivity
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceProductSynonymsActivity
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceProductSynonymsEditActivity
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceSettingsActivity
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceSetupActivity
import ru.lorvabex.helpers.dialogs.InputDialogFragment

/** The kiosk's set-up up to the terminal, the hidden settings and a typed product synonym. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class VoiceSettingsKioskTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Used both to write the pairing state in paired() and to read back what the screens saved.
     */
    private val settings = SettingsHelper(app)

    @Before
    fun setUp() {
        // Two products are enough for the synonym test: p-latte is the one picked, and p-cap is
        // the one whose name a synonym for Латте must not take.
        Product.import(DatabaseHelper.getInstance(app).writableDatabase, listOf(
            LoopbackTerminal.product("p-latte", "Латте", "170.00"),
            LoopbackTerminal.product("p-cap", "Капучино", "150.00")).map(::Product))
    }

    @After
    fun tearDown() {
        LoopbackTerminal.resetDatabases()
    }

    @Test
    fun setupAsksForTheMicrophoneThenPairsWithTheTerminal() {
        // setup() takes the screen through create, start and resume, and by then the microphone
        // request has already been made.
        val setup = Robolectric.buildActivity(VoiceSetupActivity::class.java).setup().get()
        val request = shadowOf(setup).lastRequestedPermission
        // Exactly one permission is asked for, and it is RECORD_AUDIO.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        // Refused: the screen explains and offers to ask again
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The refusal dialog is shown through the main looper, so the looper must be idled before
        // ShadowDialog can see it.
        idle()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        // startedForResult drains the whole queue of started-for-result intents, so this check
        // also empties it before the grant below.
        assertFalse(ActivationActivity::class.java.name in startedForResult(setup))

        // Allowed: not paired yet, so the pairing screen opens for the voice API
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        // The earlier drain left nothing ahead, so the first start for result after the grant is
        // the one checked.
        val activation = shadowOf(setup).nextStartedActivityForResult.intent
        assertEquals(ActivationActivity::class.java.name, activation.component?.className)
        assertTrue(activation.getBooleanExtra("EXTRA_FOR_VOICE_API", false))
        // The refusal dialog from the previous step must have been dismissed once the permission
        // is granted.
        assertFalse((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }

    @Test
    fun changingTheServerForgetsThePairingAndPairsAgain() {
        paired()
        val setup = Robolectric.buildActivity(VoiceSetupActivity::class.java,
            VoiceSetupActivity.createIntent(app, flowMode = VoiceSetupActivity.FLOW_MODE_CHANGE_USER)).setup().get()
        setup.findViewById<View>(R.id.buttonChangeServer).performClick()
        idle()
        // Clearing the pairing happens only after the confirmation dialog's positive button is
        // pressed.
        confirm(setup, "TAG_CHANGE_SERVER")
        assertNull(settings.mobileMasterAddress)
        assertNull(settings.mobileToken)
        // last() is used because other activities may have been started for result earlier in this
        // flow.
        assertEquals(ActivationActivity::class.java.name, startedForResult(setup).last())
    }

    @Test
    fun tenTapsOpenTheHiddenSettings() {
        paired()
        val order = Robolectric.buildActivity(VoiceOrderActivity::class.java).setup().get()
        val hotspot = order.findViewById<View>(R.id.viewHiddenSettingsHotspot)
        // Nine taps must leave nothing started, so the threshold is exactly ten taps, not fewer.
        repeat(9) { hotspot.performClick() }
        // nextStartedActivityForResult returns null when nothing has been started for result.
        assertNull(shadowOf(order).nextStartedActivityForResult)
        hotspot.performClick()
        assertEquals(VoiceSettingsActivity::class.java.name,
            shadowOf(order).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun aTypedSynonymIsKeptForThePickedProduct() {
        paired()
        val hidden = Robolectric.buildActivity(VoiceSettingsActivity::class.java).setup().get()
        // The user from paired() is shown as surname, then name.
        assertEquals("Петрова Анна", hidden.findViewById<TextView>(R.id.textCurrentUserValue).text.toString())
        hidden.findViewById<View>(R.id.buttonConfigureProductSynonyms).performClick()
        // next(hidden) takes the intent the click started, so the list screen receives whatever
        // extras the settings screen put into it.
        val list = Robolectric.buildActivity(VoiceProductSynonymsActivity::class.java, next(hidden)).setup().get()

        // The product is picked from the catalogue
        list.findViewById<View>(R.id.buttonAddProduct).performClick()
        // awaitDialog idles first, so the picker's fragment transaction has been committed before
        // the lookup.
        val picker = awaitDialog(list, "VoiceSingleProductPickerFragment")
        val products = picker.requireView().findViewById<RecyclerView>(R.id.recyclerProducts)
        // Rows are bound after the dialog appears, so this waits, with a limit of 5 given to
        // LoopbackTerminal.awaitMain, until at least one row is laid out.
        awaitMain { products.childCount > 0 }
        (0 until products.childCount).map { products.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textName)?.text == "Латте" }
            .findViewById<View>(R.id.cardProduct).performClick()
        idle()
        val edit = Robolectric.buildActivity(VoiceProductSynonymsEditActivity::class.java, next(list)).setup().get()
        assertEquals("Латте", edit.findViewById<TextView>(R.id.textTitle).text.toString())

        // A synonym naming another product is refused; one of its own is kept
        type(edit, "Капучино")
        edit.findViewById<View>(R.id.buttonSave).performClick()
        // Only Капучино has been typed, and it names p-cap, so saving stores nothing under
        // p-latte.
        assertTrue(settings.voiceProductSynonyms["p-latte"].isEmpty())
        // The refused entry stays as the first row, so it is deleted before the accepted synonyms
        // are added.
        edit.findViewById<View>(R.id.recyclerSynonymItems).let { it as RecyclerView }.getChildAt(0)
            .findViewById<View>(R.id.buttonDeleteSynonym).performClick()
        type(edit, "Кофе с молоком")
        // Dictated through the system's speech screen
        val speech = ComponentName("com.example.speech", "com.example.speech.Dictate")
        // Registering an activity for the speech recognition action gives the dictate button a
        // handler to resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(speech)
        shadowOf(app.packageManager).addIntentFilterForActivity(speech,
            IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        edit.findViewById<View>(R.id.buttonDictateSynonym).performClick()
        // Skips any other activity started for result and takes the first speech request.
        val dictation = generateSequence { shadowOf(edit).nextStartedActivityForResult }.map { it.intent }
            .first { it.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
        // Hands back one dictated phrase in EXTRA_RESULTS, as a recognizer screen returns it.
        shadowOf(edit).receiveResult(dictation, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Большой латте")))
        idle()
        edit.findViewById<View>(R.id.buttonSave).performClick()
        // Both synonyms are kept in the order they were added and lower-cased, for example Большой
        // латте becomes большой латте.
        assertEquals(listOf("кофе с молоком", "большой латте"), settings.voiceProductSynonyms["p-latte"])
        // A successful save closes the edit screen.
        assertTrue(edit.isFinishing)
    }

    /**
     * Puts the settings into the paired state directly, so tests skip the set-up and pairing
     * screens.
     */
    private fun paired() {
        settings.mobileMasterAddress = "127.0.0.1"
        settings.mobileToken = LoopbackTerminal.TOKEN
        settings.mobileUser = User("u-anna", "Петрова", "Анна", null, null, null, "r-waiter", "Официант")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Adds one synonym through the input dialog: it opens the dialog, fills its text field and
     * confirms, then idles so the result reaches the screen.
     */
    private fun type(screen: FragmentActivity, text: String) {
        screen.findViewById<View>(R.id.buttonAddSynonym).performClick()
        val dialog = awaitDialog(screen, "TAG_ADD_SYNONYM").dialog as AlertDialog
        dialog.findViewById<EditText>(ru.lorvabex.helpers.R.id.et_value).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The dialog is cast to the AppCompat AlertDialog here, while type() casts to the platform
     * one, each matching what its tagged fragment holds.
     */
    private fun confirm(screen: FragmentActivity, tag: String) {
        (awaitDialog(screen, tag).dialog as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Showing a DialogFragment is a fragment transaction posted to the main looper, so the looper
     * is idled before the lookup; the cast fails if no fragment has that tag.
     */
    private fun awaitDialog(screen: FragmentActivity, tag: String): DialogFragment {
        idle()
        return screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    /**
     * Drains the queue in start order and returns class names, so a later call sees only
     * activities started after this one.
     */
    private fun startedForResult(screen: Activity): List<String?> =
        generateSequence { shadowOf(screen).nextStartedActivityForResult }.map { it.intent.component?.className }.toList()

    /**
     * Takes the oldest not-yet-read started intent, so that intent can build the following screen.
     */
    private fun next(screen: Activity): Intent = shadowOf(screen).nextStartedActivity

    private fun awaitMain(done: () -> Boolean) = LoopbackTerminal.awaitMain(5, done)

    /**
     * Runs every task already due on the main looper, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
