package ru.lorvabex.evotor.restaurant.voice.presentation

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Suspends for the cooldown, then lifts the restart block.
 */
private suspend fun VoiceSessionViewModel.clearRestartCooldownAfter(cooldownMs: Long) {
    delay(cooldownMs)
    // Only the last state flag is reset; every other field keeps its value
    _uiState.update { current ->
        current.copy(isMicRestartCooldown = false)
    }
    // Clears the job reference so a finished job is not treated as running.
    restartCooldownJob = null
}
