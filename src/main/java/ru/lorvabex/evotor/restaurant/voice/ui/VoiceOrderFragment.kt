package ru.lorvabex.evotor.restaurant.voice.ui

import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceStatusCardTone
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceUiState

/**
 * A status event is shown quietly only in the normal tone, when no transient text overrides it and
 * no draft save or ASR closing is in progress.
 */
private fun VoiceUiState.shouldRenderQuietStatusEvent(
    tone: VoiceStatusCardTone
): Boolean = tone == VoiceStatusCardTone.NORMAL &&
    statusEvent != null &&
    transientStatusText.isBlank() &&
    !isSavingDraft &&
    !isAsrSessionClosing

private fun VoiceUiState.shouldRenderQuietTransientStatus(
    tone: VoiceStatusCardTone
): Boolean = tone == VoiceStatusCardTone.NORMAL &&
    transientStatusText.isNotBlank() &&
    !isSavingDraft &&
    !isAsrSessionClosing

/**
 * The idle hint is centred only when nothing else is on screen and the status text equals the hint
 * exactly.
 */
private fun VoiceUiState.shouldRenderCenteredIdleHint(
    idleHintText: String,
    tone: VoiceStatusCardTone
): Boolean = tone == VoiceStatusCardTone.NORMAL &&
    statusEvent == null &&
    transientStatusText.isBlank() &&
    partialText.isBlank() &&
    !isSavingDraft &&
    !isAsrSessionClosing &&
    statusText == idleHintText
