/*
 * Waits the given duration, then clears the transient status from the UI state and drops the
 * stored reset job.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private suspend fun VoiceSessionViewModel.clearTransientStatusAfter(resolvedDurationMs: Long) {
    delay(resolvedDurationMs)
    _uiState.update { current ->
        current.clearTransientStatus()
    }
    transientStatusResetJob = null
}
