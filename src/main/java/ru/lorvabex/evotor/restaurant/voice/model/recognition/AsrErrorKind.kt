/*
 * Classifies recognition failures; only the SpeechRecognizer case carries a numeric code.
 */
package ru.lorvabex.evotor.restaurant.voice.model.recognition

sealed interface AsrErrorKind {
    data class SpeechRecognizer(val code: Int) : AsrErrorKind
    object RecognizerUnavailable : AsrErrorKind
    object PermissionMissing : AsrErrorKind
    object Unknown : AsrErrorKind
}
