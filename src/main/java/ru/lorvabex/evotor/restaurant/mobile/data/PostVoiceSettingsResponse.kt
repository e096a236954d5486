/*
 * Empty acknowledgement that holds only the PostVoiceSettings tag and no payload fields.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

class PostVoiceSettingsResponse : BaseRequest(Type.PostVoiceSettings)
