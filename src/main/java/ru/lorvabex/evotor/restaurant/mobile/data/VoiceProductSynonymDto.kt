/*
 * Carries one product id together with the list of its synonyms.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

data class VoiceProductSynonymDto(
    val productId: String,
    val synonyms: List<String>
)
