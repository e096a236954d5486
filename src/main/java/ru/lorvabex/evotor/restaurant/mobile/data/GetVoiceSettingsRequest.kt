package ru.lorvabex.evotor.restaurant.mobile.data

/**
 * Запрос настроек голосового заказа.
 */
class GetVoiceSettingsRequest : BaseRequest(Type.GetVoiceSettings)
