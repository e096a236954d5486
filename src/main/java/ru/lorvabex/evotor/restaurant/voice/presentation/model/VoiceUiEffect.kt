/*
 * One-off screen actions: a toast, opening the catalog, or an accepted dialog whose queueNumber
 * may be null.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation.model

sealed interface VoiceUiEffect {

    data class ShowToast(val message: String) : VoiceUiEffect

    object OpenCatalog : VoiceUiEffect

    data class ShowAcceptedDialog(val queueNumber: Int?) : VoiceUiEffect
}
