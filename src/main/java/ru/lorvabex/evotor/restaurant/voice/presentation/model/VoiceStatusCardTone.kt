/*
 * Three visual tones a voice status card can take.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation.model

enum class VoiceStatusCardTone {
    NORMAL,
    ACTIVE,
    ERROR,
}
