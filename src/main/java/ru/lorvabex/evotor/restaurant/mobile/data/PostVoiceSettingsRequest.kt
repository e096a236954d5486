/*
 * Sends voice product synonyms; an omitted list defaults to empty.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

class PostVoiceSettingsRequest(
    val productSynonyms: List<VoiceProductSynonymDto> = emptyList()
) : BaseRequest(Type.PostVoiceSettings)
