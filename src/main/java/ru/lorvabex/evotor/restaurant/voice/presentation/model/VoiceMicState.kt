/*
 * Lists the three states of the voice microphone control.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation.model

enum class VoiceMicState {
    IDLE,
    LISTENING,
    PROCESSING,
}
