/*
 * Wraps the platform speech recognizer as an AsrEngine that publishes three shared flows: partial
 * text, final segments with ranked hypotheses, and control events (ready, silence timeout,
 * errors). startSession checks permission and availability, then startListening builds the
 * recognition intent and opens a new numbered segment. The listener callbacks feed the flows and
 * call continueOrFinish, which either listens again or closes the session. The flags
 * sessionActive, stopping and listening are shared between the public calls and the callbacks.
 * Each callback that does work returns early once sessionActive is false, so late callbacks after
 * closeSession emit nothing.
 */
package ru.lorvabex.evotor.restaurant.voice.asr

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import ru.lorvabex.evotor.restaurant.helpers.hasRecordAudioPermission
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrControlEvent
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrErrorKind
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrFinalSegment
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrHypothesis
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrPartialSegment

/**
 * Sent to the recognizer as EXTRA_MAX_RESULTS and also applied with take() in onResults, so a
 * final segment carries at most four hypotheses even if the recognizer returns more.
 */
private const val MAX_FINAL_HYPOTHESES = 4

/** A session with no recognizer activity for this long ends with SilenceTimeout. */
private const val SILENCE_TIMEOUT_MS = 10_000L

/**
 * Extra buffer slots for each shared flow. tryEmit returns false and the event is lost when
 * collectors leave 16 events unread; with no collector, events are not kept at all.
 */
private const val EVENT_BUFFER_CAPACITY = 16

/**
 * [AsrEngine] over Android's SpeechRecognizer (Russian, partial results on). While a session is
 * open the recognizer is restarted after each result and after recoverable errors, so one hold of
 * the microphone may give several final segments. Must be used from the main thread.
 */
class AndroidAsrEngineImpl(
    context: Context,
    private val scope: CoroutineScope,
    private val preferOffline: () -> Boolean
) : AsrEngine {

    /**
     * The application context is used for the recognizer, the permission check and the package
     * name, so an Activity passed in is not retained.
     */
    private val appContext = context.applicationContext

    private val _partialSegments = MutableSharedFlow<AsrPartialSegment>(extraBufferCapacity = EVENT_BUFFER_CAPACITY)
    private val _finalSegments = MutableSharedFlow<AsrFinalSegment>(extraBufferCapacity = EVENT_BUFFER_CAPACITY)
    private val _controlEvents = MutableSharedFlow<AsrControlEvent>(extraBufferCapacity = EVENT_BUFFER_CAPACITY)

    override val partialSegments: Flow<AsrPartialSegment> = _partialSegments.asSharedFlow()
    override val finalSegments: Flow<AsrFinalSegment> = _finalSegments.asSharedFlow()
    override val controlEvents: Flow<AsrControlEvent> = _controlEvents.asSharedFlow()

    /**
     * Created on the first startListening and reused across sessions until destroy releases it.
     */
    private var recognizer: SpeechRecognizer? = null

    /** A session is open from startSession until a final stop. */
    private var sessionActive = false

    /** Set by a soft stop: the next result or error ends the session instead of restarting. */
    private var stopping = false

    /** True between startListening and the recognizer's result or error. */
    private var listening = false

    /**
     * Incremented on every startListening, so partials and the final result of one listening cycle
     * share an id. For example, a session whose first cycle ends in a result emits segment 1, then
     * listens again as segment 2.
     */
    private var segmentId = 0L
    /**
     * Set at onBeginningOfSpeech and reset to null at each restart, so a segment whose speech
     * start was never reported carries a null startMs.
     */
    private var segmentStartMs: Long? = null
    /**
     * Only one silence timer runs at a time, because restartSilenceTimer cancels the previous job
     * before launching a new one.
     */
    private var silenceJob: Job? = null

    /**
     * Does nothing while a session is already open. A failed check only emits an error event and
     * leaves sessionActive false, so callers learn of the failure through controlEvents alone.
     */
    override fun startSession() {
        if (sessionActive) return
        if (!appContext.hasRecordAudioPermission()) {
            emitError(AsrErrorKind.PermissionMissing, "RECORD_AUDIO permission is missing")
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(appContext)) {
            emitError(AsrErrorKind.RecognizerUnavailable, "Speech recognition is not available")
            return
        }
        sessionActive = true
        stopping = false
        startListening()
    }

    /**
     * Returns true when a stop is now pending on an active recognizer (soft) or the session was
     * closed at once (immediate). Returns false when no session was open, or when a soft stop
     * closed it directly. A soft stop keeps the session open so the pending result can still be
     * emitted; continueOrFinish then closes it.
     */
    override fun endSession(immediate: Boolean): Boolean {
        if (!sessionActive) return false
        if (!immediate) {
            // Nothing is being recognized right now, so no final result can follow a soft stop.
            if (!listening) {
                closeSession()
                return false
            }
            stopping = true
            recognizer?.stopListening()
            return true
        }
        closeSession()
        return true
    }

    /** Releases the recognizer; the engine can still start a new session afterwards. */
    fun destroy() {
        closeSession()
        // closeSession runs first, so any request in progress is cancelled before the recognizer
        // is destroyed.
        recognizer?.destroy()
        recognizer = null
    }

    private fun startListening() {
        val speechRecognizer = recognizer ?: SpeechRecognizer.createSpeechRecognizer(appContext).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        // preferOffline is read on every restart, so a change to it applies from the next
        // listening cycle.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_FINAL_HYPOTHESES)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, preferOffline())
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, appContext.packageName)
        segmentId++
        segmentStartMs = null
        listening = true
        // The timer starts before the recognizer is asked to listen, so a recognizer that never
        // calls back still produces SilenceTimeout after 10 s.
        restartSilenceTimer()
        speechRecognizer.startListening(intent)
    }

    private fun closeSession() {
        // listening is captured before it is cleared, so cancel is sent only when a request is in
        // progress. Cancelling the timer means no SilenceTimeout follows a closed session.
        val wasListening = listening
        sessionActive = false
        stopping = false
        listening = false
        silenceJob?.cancel()
        silenceJob = null
        if (wasListening) recognizer?.cancel()
    }

    /** After a result or a recoverable error the open session listens again, unless it is stopping. */
    private fun continueOrFinish() {
        // Cleared first, because the recognizer's request is over whether the session goes on or
        // ends.
        listening = false
        if (!sessionActive) return
        if (stopping) {
            closeSession()
        } else {
            startListening()
        }
    }

    private fun restartSilenceTimer() {
        silenceJob?.cancel()
        // Runs in the caller's scope and uses the suspending emit. The engine does not close the
        // session on timeout; it only reports it if a session is still open.
        silenceJob = scope.launch {
            delay(SILENCE_TIMEOUT_MS)
            if (sessionActive) _controlEvents.emit(AsrControlEvent.SilenceTimeout)
        }
    }

    /**
     * Errors are wrapped as IllegalStateException with the given text and reported only through
     * controlEvents; nothing is thrown to the caller.
     */
    private fun emitError(kind: AsrErrorKind, message: String) {
        _controlEvents.tryEmit(AsrControlEvent.Error(IllegalStateException(message), kind))
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            if (!sessionActive) return
            restartSilenceTimer()
            _controlEvents.tryEmit(AsrControlEvent.ReadyForSpeech)
        }

        override fun onBeginningOfSpeech() {
            if (!sessionActive) return
            segmentStartMs = SystemClock.elapsedRealtime()
            restartSilenceTimer()
        }

        override fun onRmsChanged(rmsdB: Float) = Unit

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() = Unit

        // Only the first non-blank candidate is emitted. A bundle with none is ignored and does
        // not restart the silence timer.
        override fun onPartialResults(partialResults: Bundle?) {
            if (!sessionActive) return
            val text = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull { it.isNotBlank() }
                ?: return
            restartSilenceTimer()
            _partialSegments.tryEmit(
                AsrPartialSegment(
                    id = segmentId,
                    text = text,
                    startMs = segmentStartMs,
                    observedMs = SystemClock.elapsedRealtime()
                )
            )
        }

        override fun onResults(results: Bundle?) {
            if (!sessionActive) return
            // A missing list becomes empty, which is reported below as ERROR_NO_MATCH.
            val texts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
            val scores = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
            // Blank texts are dropped, but scores keep their original index. For texts ["", "a",
            // "b"] with scores [0.1, 0.9, 0.5], the hypotheses are a/0.9 and b/0.5. A negative or
            // missing score becomes null.
            val hypotheses = texts
                .mapIndexedNotNull { index, text ->
                    text.takeIf { it.isNotBlank() }
                        ?.let { AsrHypothesis(it, scores?.getOrNull(index)?.takeIf { score -> score >= 0f }) }
                }
                .take(MAX_FINAL_HYPOTHESES)
            // An empty result reports a no-match error instead of a segment, but it still
            // continues or finishes the session like a normal result.
            if (hypotheses.isEmpty()) {
                emitError(AsrErrorKind.SpeechRecognizer(SpeechRecognizer.ERROR_NO_MATCH), "Empty recognition result")
            } else {
                _finalSegments.tryEmit(
                    AsrFinalSegment(
                        id = segmentId,
                        text = hypotheses.first().text,
                        startMs = segmentStartMs,
                        endMs = SystemClock.elapsedRealtime(),
                        hypotheses = hypotheses
                    )
                )
            }
            continueOrFinish()
        }

        // Every error is reported. Recoverable codes restart listening, or finish a pending soft
        // stop. Other codes only clear listening and leave sessionActive true, so a later soft
        // endSession closes the session without calling cancel.
        override fun onError(error: Int) {
            if (!sessionActive) return
            val kind = AsrErrorKind.SpeechRecognizer(error)
            emitError(kind, "SpeechRecognizer error $error")
            // A fatal error is followed by a forced endSession from the orchestrator.
            if (kind.isRecoverable()) {
                continueOrFinish()
            } else {
                listening = false
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }
}
