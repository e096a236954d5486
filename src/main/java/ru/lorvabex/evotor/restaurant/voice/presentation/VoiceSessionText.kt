/*
 * Holds the hint and the display string for each voice session status.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation

data class VoiceSessionText(
    val hint: String,
    val preparing: String,
    val listening: String,
    val processing: String,
    val readyForOrder: String,
)
