/*
 * Closed set of recognizer control signals, so a when over them can be exhaustive.
 */
package ru.lorvabex.evotor.restaurant.voice.model.recognition

sealed interface AsrControlEvent {
    object ReadyForSpeech : AsrControlEvent
    object SilenceTimeout : AsrControlEvent
    data class Error(
        val throwable: Throwable,
        val kind: AsrErrorKind
    ) : AsrControlEvent
}
