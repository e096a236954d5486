package ru.lorvabex.evotor.restaurant.voice.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import ru.lorvabex.evotor.restaurant.voice.asr.AsrEngine
import ru.lorvabex.evotor.restaurant.voice.asr.isRecoverable
import ru.lorvabex.evotor.restaurant.voice.filtering.AsrTextSanitizer
import ru.lorvabex.evotor.restaurant.voice.interpreter.CommandInterpreter
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrControlEvent
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrErrorKind
import ru.lorvabex.evotor.restaurant.voice.model.session.SessionFinishReason
import ru.lorvabex.evotor.restaurant.voice.model.session.VoiceSessionEvent

/**
 * Оркестрация сессии ASR: публикует доменные события ядра.
 */
class VoiceSessionOrchestrator(
    private val scope: CoroutineScope,
    private val asrEngine: AsrEngine,
    private val sanitizer: AsrTextSanitizer,
    private val commandInterpreter: CommandInterpreter
) {

    /** Публикует события сессии ядра. */
    private val _sessionEvents = MutableSharedFlow<VoiceSessionEvent>(extraBufferCapacity = SESSION_EVENT_BUFFER_CAPACITY)
    /**
     * With no replay, events emitted while nobody is collecting are dropped. Emitters suspend only
     * once 16 events are buffered for a slow subscriber.
     */
    val sessionEvents: Flow<VoiceSessionEvent> = _sessionEvents.asSharedFlow()

    private val collectorJobs = mutableListOf<Job>()

    private var started = false
    private var finishing = false
    private var finishAwaitTimeoutJob: Job? = null

    /** Переоценка кандидатов финальной гипотезы ASR с учётом команд интерпретатора. */
    private val hypothesisReranker = AsrHypothesisReranker(sanitizer, commandInterpreter)

    /** Запускает сессию ASR и подписки на события распознавания. */
    fun start() {
        // A repeated start while a session is active is ignored, so collectors are never
        // subscribed twice.
        if (started) return
        started = true
        finishing = false
        cancelFinishAwaitTimeout()
        // Collectors are started before the engine. They launch UNDISPATCHED and reach their first
        // collect suspension before startSession runs, so early engine events are not missed.
        startCollectors()
        asrEngine.startSession()
    }

    /**
     * Завершает сессию ASR.
     *
     * При `force=false` движок проходит мягкую остановку, чтобы получить финальный
     * результат, и дальнейшее завершение выполняется в обработчике финального результата
     * или по таймауту. Если движок отказал в мягкой остановке, сессия закрывается сразу
     * с публикацией `SessionFinished(MANUAL)`. При `force=true` сессия закрывается
     * немедленно с публикацией `SessionFinished(reason)`.
     */
    fun endSession(force: Boolean = false, reason: SessionFinishReason = SessionFinishReason.MANUAL) {
        if (!started) return
        // A repeated soft stop is ignored while waiting for the final result. A forced stop still
        // goes through and overrides it.
        if (finishing && !force) return

        if (!force) {
            finishing = true
            val requestedSoftStop = asrEngine.endSession(immediate = false)
            if (requestedSoftStop) {
                scheduleFinishAwaitTimeout()
            } else {
                // The engine refused the soft stop, so no final result will arrive and there is
                // nothing to wait for.
                closeWithoutEvent(emitManualFinishEvent = true)
            }
            return
        }

        cancelFinishAwaitTimeout()
        started = false
        finishing = false
        asrEngine.endSession(immediate = true)
        collectorJobs.forEach { it.cancel() }
        collectorJobs.clear()
        // Events are emitted from a new coroutine because this method may run inside a collector
        // that was just cancelled above. Emitting there would be cut off at its first suspension.
        scope.launch {
            _sessionEvents.emit(VoiceSessionEvent.SessionFinished(reason))
            _sessionEvents.emit(VoiceSessionEvent.AsrSessionClosed)
        }
    }

    /**
     * Подписывается на потоки ASR и публикует соответствующие доменные события.
     *
     * Partial-распознавания публикуются как есть. Финальные результаты переоцениваются
     * [hypothesisReranker], после чего публикуется `FinalRecognitionProcessed`
     * с текстом и кандидатами разложения. Если сессия уже переведена в режим
     * завершения, после публикации финальная гипотеза завершает сессию.
     * Control-события обрабатываются: `ReadyForSpeech` → `ReadyForSpeech`, `SilenceTimeout` → немедленное завершение,
     * ошибки сигнализируются через `handleAsrError`.
     */
    private fun startCollectors() {
        collectorJobs.add(
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                asrEngine.partialSegments.collect { part ->
                    _sessionEvents.emit(VoiceSessionEvent.PartialRecognitionReceived(part))
                }
            }
        )

        collectorJobs.add(
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                asrEngine.finalSegments.collect { seg ->
                    val reranked = hypothesisReranker.rerank(seg)
                    _sessionEvents.emit(
                        VoiceSessionEvent.FinalRecognitionProcessed(reranked.finalText, reranked.cleanSegment?.let { reranked.clauses })
                    )
                    // The check comes after the emit, so the final text is always published before
                    // the soft stop is completed.
                    if (finishing) {
                        closeWithoutEvent(emitManualFinishEvent = false)
                    }
                }
            }
        )

        collectorJobs.add(
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                asrEngine.controlEvents.collect { event ->
                    when (event) {
                        AsrControlEvent.ReadyForSpeech -> _sessionEvents.emit(VoiceSessionEvent.ReadyForSpeech)
                        AsrControlEvent.SilenceTimeout -> {
                            // This cancels every collector, including this one. The closing events
                            // are published from a separate coroutine, so they still go out.
                            endSession(force = true, reason = SessionFinishReason.SILENCE_TIMEOUT)
                        }
                        is AsrControlEvent.Error -> handleAsrError(event.throwable, event.kind)
                    }
                }
            }
        )
    }

    /**
     * Обрабатывает ошибку ASR: публикует событие `AsrError` и принимает решение о завершении.
     *
     * Если сессия уже в процессе завершения — закрывает без публикации `SessionFinished`.
     * Для фатальных ошибок ([isRecoverable] возвращает `false`) немедленно завершает
     * сессию с причиной `ERROR`.
     */
    private fun handleAsrError(throwable: Throwable, kind: AsrErrorKind) {
        val recoverable = kind.isRecoverable()
        // This is launched separately for the same reason as the closing events: a close below
        // cancels the collector that called this method.
        scope.launch {
            _sessionEvents.emit(
                VoiceSessionEvent.AsrError(
                    throwable,
                    kind,
                    recoverable
                )
            )
        }
        // During a soft stop any error ends the wait at once, recoverable or not. SessionFinished
        // is not published in this case.
        if (finishing) {
            closeWithoutEvent(emitManualFinishEvent = false)
        } else if (!recoverable) {
            endSession(force = true, reason = SessionFinishReason.ERROR)
        }
    }

    /**
     * Закрывает сессию и публикует `AsrSessionClosed` без `SessionFinished`.
     *
     * @param emitManualFinishEvent если `true`, дополнительно публикует `SessionFinished(MANUAL)`.
     */
    private fun closeWithoutEvent(emitManualFinishEvent: Boolean = false) {
        // This guard makes closing idempotent. The final-result collector, an error and the
        // timeout may all try to close the same session.
        if (!started) return
        cancelFinishAwaitTimeout()
        started = false
        finishing = false
        asrEngine.endSession(immediate = true)
        collectorJobs.forEach { it.cancel() }
        collectorJobs.clear()
        if (emitManualFinishEvent) {
            scope.launch {
                _sessionEvents.emit(VoiceSessionEvent.SessionFinished(SessionFinishReason.MANUAL))
                _sessionEvents.emit(VoiceSessionEvent.AsrSessionClosed)
            }
        } else {
            scope.launch {
                _sessionEvents.emit(VoiceSessionEvent.AsrSessionClosed)
            }
        }
    }

    /**
     * Запускает таймаут ожидания финального результата после мягкого стопа движка.
     *
     * Если сессия не завершилась в течение [FINISH_FINAL_TIMEOUT_MS],
     * она принудительно закрывается. Опрос состояния выполняется каждые
     * [FINISH_STATE_POLL_MS] мс.
     */
    private fun scheduleFinishAwaitTimeout() {
        // Only one timer may exist. A leftover timer could close a later session.
        cancelFinishAwaitTimeout()
        finishAwaitTimeoutJob = scope.launch {
            val completed = withTimeoutOrNull(FINISH_FINAL_TIMEOUT_MS) {
                // The loop exits early once a close clears started or finishing. A non-null result
                // then means the session was already closed.
                while (started && finishing) {
                    delay(FINISH_STATE_POLL_MS)
                }
            }
            // The state is checked again because the session may have closed right at the
            // deadline. Example: with 300 ms and 20 ms polls, about 15 checks happen before the
            // timeout.
            if (completed == null && started && finishing) {
                closeWithoutEvent(emitManualFinishEvent = true)
            }
        }
    }

    /** Отменяет таймаут ожидания финального результата. */
    private fun cancelFinishAwaitTimeout() {
        finishAwaitTimeoutJob?.cancel()
        finishAwaitTimeoutJob = null
    }

    private companion object {
        /** Таймаут ожидания финального результата после мягкого стопа ASR, мс. */
        const val FINISH_FINAL_TIMEOUT_MS = 300L

        /** Интервал опроса состояния завершения, мс. */
        const val FINISH_STATE_POLL_MS = 20L
        const val SESSION_EVENT_BUFFER_CAPACITY = 16
    }
}
