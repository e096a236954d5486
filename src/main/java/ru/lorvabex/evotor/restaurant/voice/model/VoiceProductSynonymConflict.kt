/*
 * Pairs a normalized synonym with the other product that already owns it.
 */
package ru.lorvabex.evotor.restaurant.voice.model

data class VoiceProductSynonymConflict(
    val synonym: String,
    val conflictingProductId: String
)
