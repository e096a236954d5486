/*
 * Holds a list of quick product ids, which is empty by default and so is never null.
 */
package ru.lorvabex.evotor.restaurant.data.voice

data class VoiceSettings(
    val quickProductIds: List<String> = emptyList()
)
