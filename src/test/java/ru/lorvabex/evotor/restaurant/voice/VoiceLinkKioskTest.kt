/*
 * Runs the kiosk against a LoopbackTerminal, a terminal's MobileServer reached at 127.0.0.1. setUp
 * starts the terminal with the voice feature, pairs the kiosk settings with its token and waiter
 * and loads the catalogue through getData before any test runs. The first test speaks through a
 * shadowed SpeechRecognizer, collects the view model's effects, submits the cart and then checks
 * the stored order and the accepted dialog. The second adds a product synonym on the edit screen,
 * checks that the terminal stored it, and reads it back into the cleared kiosk settings.
 */
package ru.lorvabex.evotor.restaurant.voice

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.LoopbackTerminal
import ru.lorvabex.evotor.restaurant.mobile.LoopbackTerminal.Companion.awaitMain
import ru.lorvabex.evotor.restaurant.mobile.net.MobileClientHelper
import ru.lorvabex.evotor.restaurant.voice.model.VoiceProductSynonymsDictionary
import ru.lorvabex.evotor.restaurant.voice.presentation.VoiceSessionViewModel
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceUiEffect
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceOrderAcceptedDialogFragment
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceOrderActivity
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceProductSynonymsEditActivity
import ru.lorvabex.helpers.dialogs.InputDialogFragment

/** The kiosk's spoken order and a product synonym reach a terminal's MobileServer on loopback. */
@RunWith(RobolectricTestRunner::class)
class VoiceLinkKioskTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The kiosk's settings and the terminal share the same Robolectric app; the terminal keeps its
     * data in its own database and settings, which the tests read directly.
     */
    private val terminal = LoopbackTerminal()
    private val kiosk = SettingsHelper(app)

    @Before
    fun setUp() {
        // The voice feature is enabled on the terminal, and the terminal is started before the
        // kiosk settings point at it.
        terminal.start(features = setOf(SettingsHelper.FEATURE_VOICE))
        // As VoiceSetupActivity leaves it: paired, employee chosen, catalogue loaded
        kiosk.mobileMasterAddress = "127.0.0.1"
        kiosk.mobileToken = LoopbackTerminal.TOKEN
        kiosk.mobileUser = terminal.waiter
        var loaded = false
        // The callback reports the error as null and a non-null result when the catalogue has
        // loaded; awaitMain then runs the main looper until that happens.
        MobileClientHelper(app).getData(terminal.waiter) { r, e -> assertNull(e); loaded = r != null }
        awaitMain { loaded }
    }

    @After
    fun tearDown() {
        // The terminal is stopped and the shadow recognizer cleared after every test, so the next
        // test sees neither the server nor an old recognizer.
        terminal.stop()
        ShadowSpeechRecognizer.reset()
    }

    @Test
    fun aSpokenOrderIsSubmittedToTheTerminal() {
        // Microphone permission is granted up front; otherwise the screen would not reach the
        // recognizer.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A recognition service is registered under the speech service interface so that
        // SpeechRecognizer finds one on this shadowed package manager.
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val screen = Robolectric.buildActivity(VoiceOrderActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(screen)[VoiceSessionViewModel::class.java]
        val effects = mutableListOf<VoiceUiEffect>()
        // Main.immediate with an undispatched start subscribes the collector at once, before
        // onMicrophonePressed, so no effect emitted later is missed.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope.launch(start = CoroutineStart.UNDISPATCHED) { viewModel.effects.collect { effects += it } }

        viewModel.onMicrophonePressed()
        // The recognizer is created after the press, so the test waits until the shadow has one
        // before triggering callbacks on it.
        awaitMain { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        // The recognizer hears "два латте": two of the latte product loaded from the terminal.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("два латте"))
        })
        viewModel.onMicrophoneReleased()
        // The phrase either adds to the cart or the view model emits an effect at once; the test
        // waits for whichever comes first.
        awaitMain { viewModel.uiState.value.cartItems.isNotEmpty() || effects.isNotEmpty() }
        // Submit is pressed only if the accepted dialog has not already been requested, so the
        // order is sent once either way.
        if (effects.none { it is VoiceUiEffect.ShowAcceptedDialog }) viewModel.onSubmitClicked()
        awaitMain { effects.any { it is VoiceUiEffect.ShowAcceptedDialog } }
        // Cancelling the scope ends the collector, which would otherwise keep running after the
        // test.
        scope.cancel()

        // The terminal's database must now hold exactly one order, the one the kiosk submitted.
        val order = Order.select(terminal.database).single()
        assertEquals(Order.Origin.CUSTOMER_VOICE, order.origin)
        assertEquals(Order.NextAction.confirm, order.nextAction)
        val line = order.positions.single()
        assertEquals(terminal.latte.uuid, line.productUuid)
        // stripTrailingZeros compares the quantity by value, so a stored 2.000 still equals 2.
        assertEquals(BigDecimal(2), line.quantity.stripTrailingZeros())
        // The effect carries null as its queue number, since queue numbers are off on this
        // terminal.
        assertEquals(VoiceUiEffect.ShowAcceptedDialog(null), effects.first { it is VoiceUiEffect.ShowAcceptedDialog })
        // The screen says the order is accepted; with queue numbers off it shows no queue line.
        val dialog = screen.supportFragmentManager.fragments
            .firstNotNullOf { it.childFragmentManager.findFragmentByTag(VoiceOrderAcceptedDialogFragment.TAG) } as VoiceOrderAcceptedDialogFragment
        // Walks the view tree and keeps the text of shown TextViews; Buttons are left out even
        // though they are TextViews, and any hidden view prunes its whole subtree.
        fun View.shownTexts(): List<String> = when {
            !isShown -> emptyList()
            this is TextView && this !is Button -> listOf(text.toString())
            this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shownTexts() }
            else -> emptyList()
        }
        // Exactly one visible text may remain: the accepted message, with no queue line.
        assertEquals(listOf(app.getString(R.string.fun_voice_order_accepted)), dialog.requireView().shownTexts())
    }

    @Test
    fun aSynonymTypedOnTheKioskIsSavedToTheTerminalAndReadBack() {
        // The edit screen is opened for the terminal's latte by its uuid and name.
        val intent = VoiceProductSynonymsEditActivity.createIntent(app, terminal.latte.uuid, terminal.latte.name)
        val screen = Robolectric.buildActivity(VoiceProductSynonymsEditActivity::class.java, intent).setup().get()
        screen.findViewById<android.view.View>(R.id.buttonAddSynonym).performClick()
        awaitMain { screen.supportFragmentManager.findFragmentByTag("TAG_ADD_SYNONYM") != null }
        // The input dialog is found by its tag, and its positive button adds the typed text to the
        // list on the screen.
        val dialog = (screen.supportFragmentManager.findFragmentByTag("TAG_ADD_SYNONYM") as InputDialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(ru.lorvabex.helpers.R.id.et_value).setText("Кофе с молоком")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Save sends the list to the terminal; the next line waits until the terminal's settings
        // hold a synonym for latte.
        screen.findViewById<android.view.View>(R.id.buttonSave).performClick()
        awaitMain { terminal.settings.voiceProductSynonyms[terminal.latte.uuid].isNotEmpty() }
        // The synonym is stored in lower case.
        assertEquals(listOf("кофе с молоком"), terminal.settings.voiceProductSynonyms[terminal.latte.uuid])

        // Another kiosk (or this one after a reset) reads it back from the terminal
        kiosk.voiceProductSynonyms = VoiceProductSynonymsDictionary.empty
        var read = false
        MobileClientHelper(app).getVoiceSettings { r, e -> assertNull(e); read = r != null }
        awaitMain { read }
        assertEquals(listOf("кофе с молоком"), kiosk.voiceProductSynonyms[terminal.latte.uuid])
    }
}
