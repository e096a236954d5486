/*
 * Runs the recognition chain with Robolectric's SpeechRecognizer in place of a device:
 * AndroidAsrEngineImpl feeds VoiceSessionOrchestrator, which passes text through
 * AsrTextSanitizerImpl and a CommandInterpreterImpl built on a TestMenu. The resulting clauses are
 * then applied to an empty cart by PreviewOrderCommandHandler. All of these share one coroutine
 * scope on Dispatchers.Main.immediate, so their work runs on the main looper that the tests drive
 * by idling. setUp starts collecting the orchestrator's events into a list before any session
 * starts, and speak() reads the final recognition events out of that list.
 */
package ru.lorvabex.evotor.restaurant.voice

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import ru.lorvabex.evotor.restaurant.voice.asr.AndroidAsrEngineImpl
import ru.lorvabex.evotor.restaurant.voice.filtering.AsrTextSanitizerImpl
import ru.lorvabex.evotor.restaurant.voice.interpreter.CommandInterpreterImpl
import ru.lorvabex.evotor.restaurant.voice.model.session.VoiceSessionEvent
import ru.lorvabex.evotor.restaurant.voice.presentation.PreviewOrderCommandHandler
import ru.lorvabex.evotor.restaurant.voice.session.VoiceSessionOrchestrator

/**
 * Recognised text given through Android's SpeechRecognizer (Robolectric's) goes through the engine,
 * the session orchestrator and the interpreter into the draft cart.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceSpeechPipelineTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failing child from cancelling the event collector; immediate
     * dispatch runs launched code at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val menu = TestMenu()
    private val events = mutableListOf<VoiceSessionEvent>()
    private lateinit var engine: AndroidAsrEngineImpl
    private lateinit var orchestrator: VoiceSessionOrchestrator

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The host offers a recognition service, as a phone with a speech app does.
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        // A service answering the RecognitionService interface lets a query for recognition
        // services find one on this host.
        shadowOf(context.packageManager).addServiceIfNotPresent(service)
        shadowOf(context.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        engine = AndroidAsrEngineImpl(context, scope) { false }
        orchestrator = VoiceSessionOrchestrator(scope, engine, AsrTextSanitizerImpl(), CommandInterpreterImpl(menu))
        // UNDISPATCHED subscribes the collector before setUp returns, so no event from the first
        // start() is missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { orchestrator.sessionEvents.collect { events += it } }
    }

    @After
    fun tearDown() {
        // The engine is destroyed before the scope is cancelled. Resetting the shadow's static
        // record lets the next test's getLatestSpeechRecognizer see only its own recognizer.
        engine.destroy()
        scope.cancel()
        ShadowSpeechRecognizer.reset()
    }

    /**
     * Plays one recognition round: start, ready, then results carrying the hypotheses in the given
     * order, then a forced end. It returns every final event collected so far, so two calls in one
     * test would return both rounds.
     */
    private fun speak(vararg hypotheses: String): List<VoiceSessionEvent.FinalRecognitionProcessed> {
        orchestrator.start()
        // The recognizer is created inside start(), so it can only be fetched after that call.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*hypotheses))
        })
        // force = true ends the session without waiting for more speech.
        orchestrator.endSession(force = true)
        // Idling lets the queued sanitizing and interpreting finish before events are read.
        shadowOf(Looper.getMainLooper()).idle()
        return events.filterIsInstance<VoiceSessionEvent.FinalRecognitionProcessed>()
    }

    @Test
    fun twoNamedProductsBecomeTwoCartLines() {
        // single() asserts that one utterance gives exactly one final result; its two product
        // names become two clauses in spoken order.
        val final = speak("капучино и латте").single()
        val cart = PreviewOrderCommandHandler(menu).applyIntents(
            currentItems = emptyList(),
            intents = final.clauses.orEmpty().map { it.intent }
        ).cartItems
        assertEquals(listOf("Капучино", "Латте"), cart.map { it.name })
        // ReadyForSpeech from the recognizer is passed through as a session event.
        assertTrue(events.contains(VoiceSessionEvent.ReadyForSpeech))
    }

    @Test
    fun anAmbiguousNameOpensTheProductChoice() {
        // чай matches two menu items, so the result shows a choice sheet listing both, and the one
        // clause is held in pendingClauses.
        val final = speak("чай").single()
        val result = PreviewOrderCommandHandler(menu).applyIntents(
            currentItems = emptyList(),
            intents = final.clauses.orEmpty().map { it.intent }
        )
        assertTrue(result.isSuggestionSheetVisible)
        assertEquals(setOf("Чай черный", "Чай зеленый"), result.suggestedProducts.map { it.name }.toSet())
        assertEquals(1, result.pendingClauses.size)
    }
}
