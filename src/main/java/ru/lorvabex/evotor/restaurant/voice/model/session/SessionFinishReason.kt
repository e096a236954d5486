package ru.lorvabex.evotor.restaurant.voice.model.session

/**
 * Причина завершения voice-сессии:
 * - ручное закрытие;
 * - тихое завершение по таймауту;
 * - завершение из-за ASR-ошибки.
 */
enum class SessionFinishReason {
    /**
     * Closed explicitly by the user, as opposed to timeout or error.
     */
    MANUAL,
    SILENCE_TIMEOUT,
    ERROR,
}
