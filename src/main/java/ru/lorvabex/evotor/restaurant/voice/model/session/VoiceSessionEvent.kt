package ru.lorvabex.evotor.restaurant.voice.model.session

import ru.lorvabex.evotor.restaurant.voice.model.event.InterpretedClause
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrErrorKind
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrPartialSegment

/**
 * Низкоуровневые события ASR-сессии:
 * - слушаем;
 * - получили partial;
 * - получили финал;
 * - произошла ошибка;
 * - сессия завершилась.
 */
sealed interface VoiceSessionEvent {

    /**
     * ASR готов принимать микрофонный поток.
     */
    object ReadyForSpeech : VoiceSessionEvent

    /**
     * Получен частичный результат распознавания.
     */
    data class PartialRecognitionReceived(
        val segment: AsrPartialSegment,
    ) : VoiceSessionEvent

    /**
     * ASR отдал финальный результат, а доменный interpreter разобрал его на clauses.
     */
    data class FinalRecognitionProcessed(
        val text: String,
        val clauses: List<InterpretedClause>?,
    ) : VoiceSessionEvent

    /**
     * Ошибка распознавания уровня сессии.
     */
    data class AsrError(
        val throwable: Throwable,
        val kind: AsrErrorKind,
        val recoverable: Boolean,
    ) : VoiceSessionEvent

    /**
     * Сессия завершена.
     */
    data class SessionFinished(
        val reason: SessionFinishReason,
    ) : VoiceSessionEvent

    /**
     * Завершение границы именно ASR-части.
     */
    object AsrSessionClosed : VoiceSessionEvent
}
