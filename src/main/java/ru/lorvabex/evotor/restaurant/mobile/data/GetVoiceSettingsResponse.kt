/*
 * All parameters have defaults, so Gson parsing keeps empty lists for missing keys.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

class GetVoiceSettingsResponse(
    val quickProductIds: List<ProductUuid> = emptyList(),

    val productSynonyms: List<VoiceProductSynonymDto> = emptyList()
) : BaseRequest(Type.GetVoiceSettings)
