/*
 * Closed set of outcomes a voice command can report, each case holding only the product names,
 * quantities or raw text needed to describe it. Because the interface is sealed, a when over
 * VoiceStatus can be exhaustive with no else branch.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation.model

import ru.lorvabex.evotor.restaurant.voice.model.event.NotFoundReason

sealed interface VoiceStatus {
    data class ItemAdded(val productName: String, val quantity: Int) : VoiceStatus

    data class ItemRemoved(val productName: String) : VoiceStatus

    data class QuantityUpdated(val productName: String, val quantity: Int) : VoiceStatus

    /**
     * Cases without data are singleton objects, so one shared instance serves every use.
     */
    object CartCleared : VoiceStatus

    object EmptyCart : VoiceStatus

    data class ProductNotFound(val query: String) : VoiceStatus

    data class ProductNotInCart(val query: String) : VoiceStatus

    data class CartItemAmbiguous(val query: String) : VoiceStatus

    data class ProductChoiceRequired(val query: String) : VoiceStatus

    object CompleteOrderRequiresProductChoice : VoiceStatus

    /**
     * The reason field defaults to null when the caller supplies no NotFoundReason.
     */
    data class UnknownCommand(
        val rawText: String,
        val reason: NotFoundReason? = null,
    ) : VoiceStatus

    data class TooManyItems(val rawText: String) : VoiceStatus

    data class ItemReplaced(
        val removedProductName: String,
        val addedProductName: String,
        val quantity: Int,
    ) : VoiceStatus

    data class SameProductReplaceIgnored(
        val productName: String,
    ) : VoiceStatus

    object DraftSubmissionRequested : VoiceStatus
}
