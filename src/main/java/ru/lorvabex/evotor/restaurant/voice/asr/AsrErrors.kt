/*
 * Classifies AsrErrorKind values for the voice UI. It decides which platform recognizer codes
 * count as recoverable, show as a waiting state, need a longer microphone cooldown or stay silent,
 * and which string resource describes each kind. Every predicate first narrows to
 * AsrErrorKind.SpeechRecognizer and returns false for any other kind.
 */
package ru.lorvabex.evotor.restaurant.voice.asr

import android.speech.SpeechRecognizer
import androidx.annotation.StringRes
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrErrorKind

fun AsrErrorKind.shouldDisplayAsWaitingState(): Boolean {
    val speechRecognizerCode = (this as? AsrErrorKind.SpeechRecognizer)?.code ?: return false
    return speechRecognizerCode == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ||
        speechRecognizerCode == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS
}

fun AsrErrorKind.shouldUseExtendedMicCooldown(): Boolean {
    val speechRecognizerCode = (this as? AsrErrorKind.SpeechRecognizer)?.code ?: return false
    return speechRecognizerCode == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS
}

/**
 * With recognition activity this returns false for every kind. Without it, only speech timeout and
 * no-match are suppressed.
 */
fun AsrErrorKind.shouldSuppressFeedbackForSilence(hadRecognitionActivity: Boolean): Boolean {
    if (hadRecognitionActivity) return false
    val speechRecognizerCode = (this as? AsrErrorKind.SpeechRecognizer)?.code ?: return false
    return speechRecognizerCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
        speechRecognizerCode == SpeechRecognizer.ERROR_NO_MATCH
}

/**
 * The engine restarts listening for these five codes. Any other code, such as ERROR_AUDIO or
 * ERROR_TOO_MANY_REQUESTS, leaves the session open for the caller to end.
 */
fun AsrErrorKind.isRecoverable(): Boolean {
    val speechRecognizerCode = (this as? AsrErrorKind.SpeechRecognizer)?.code ?: return false
    return speechRecognizerCode == SpeechRecognizer.ERROR_NETWORK_TIMEOUT ||
        speechRecognizerCode == SpeechRecognizer.ERROR_CLIENT ||
        speechRecognizerCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
        speechRecognizerCode == SpeechRecognizer.ERROR_NO_MATCH ||
        speechRecognizerCode == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
}

@StringRes
fun AsrErrorKind.messageRes(): Int = when (this) {
    AsrErrorKind.RecognizerUnavailable -> R.string.fun_voice_not_available
    AsrErrorKind.PermissionMissing -> R.string.fun_voice_permission_required
    AsrErrorKind.Unknown -> R.string.fun_voice_error_generic
    is AsrErrorKind.SpeechRecognizer -> when (code) {
        SpeechRecognizer.ERROR_AUDIO -> R.string.fun_voice_error_audio
        SpeechRecognizer.ERROR_CLIENT -> R.string.fun_voice_error_client
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
            R.string.fun_voice_error_network
        SpeechRecognizer.ERROR_NO_MATCH -> R.string.fun_voice_error_no_match
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_TOO_MANY_REQUESTS ->
            R.string.fun_voice_error_busy
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> R.string.fun_voice_error_timeout
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> R.string.fun_voice_permission_required
        SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_SERVER_DISCONNECTED ->
            R.string.fun_voice_error_server
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> R.string.fun_voice_not_available
        else -> R.string.fun_voice_error_generic
    }
}
