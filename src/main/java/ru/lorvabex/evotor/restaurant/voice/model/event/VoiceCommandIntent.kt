/*
 * Models the possible outcomes of classifying a spoken order command as one sealed set of
 * variants, so callers can match them exhaustively with when. Each variant keeps the recognized
 * text and a confidence, plus the data its action needs, such as a matched menu item, candidate
 * items, a search query, a quantity or a not-found reason. Unknown allows product suggestions by
 * default only when its reason is PRODUCT_NOT_FOUND.
 */
package ru.lorvabex.evotor.restaurant.voice.model.event

import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem

/**
 * Результат классификации голосовой команды.
 */
sealed interface VoiceCommandIntent {
    /**
     * Every variant carries the text it was classified from, so handlers can echo or log it
     * whatever the outcome.
     */
    val rawText: String
    /**
     * Defaults differ by variant: AddItem takes its matchScore, Unknown takes 0, and all other
     * variants take 1.
     */
    val confidence: Float

    /** Добавить позицию в заказ. */
    data class AddItem(
        override val rawText: String,
        val productName: String,
        val quantity: Int,
        val matchedProduct: MenuItem,
        val matchScore: Float,
        override val confidence: Float = matchScore
    ) : VoiceCommandIntent

    /** Найдено несколько подходящих товаров — пользователь должен выбрать. */
    data class NeedProductChoice(
        override val rawText: String,
        val productName: String,
        val quantity: Int,
        val candidates: List<MenuItem>,
        override val confidence: Float = 1f
    ) : VoiceCommandIntent

    /** Удалить позицию из заказа. */
    data class RemoveItemQuery(
        override val rawText: String,
        val query: String,
        val quantity: Int = -1,
        override val confidence: Float = 1f
    ) : VoiceCommandIntent

    /** Удалить последнюю добавленную позицию. */
    data class RemoveLastItem(
        override val rawText: String,
        override val confidence: Float = 1f
    ) : VoiceCommandIntent

    /** Удалить все позиции. */
    data class ClearOrder(
        override val rawText: String,
        override val confidence: Float = 1f
    ) : VoiceCommandIntent

    /** Повторить последнюю добавленную позицию. */
    data class DuplicateLastItem(
        override val rawText: String,
        override val confidence: Float = 1f
    ) : VoiceCommandIntent

    /** Замена удаления + добавления. */
    data class ReplaceItemQuery(
        override val rawText: String,
        val removedQuery: String,
        val addedProduct: MenuItem,
        val removedQuantity: Int = -1,
        val addedQuantity: Int = -1,
        override val confidence: Float = 1f
    ) : VoiceCommandIntent {
        /**
         * A value of -1 means no quantity was given. The removed quantity wins when set: removed 3
         * and added 2 gives 3, removed -1 and added 2 gives 2, and both -1 stays -1.
         */
        val quantity: Int get() = if (removedQuantity == -1) addedQuantity else removedQuantity
    }

    /** Завершить заказ. */
    data class CompleteOrder(
        override val rawText: String,
        override val confidence: Float = 1f
    ) : VoiceCommandIntent

    /** Команда не распознана. */
    data class Unknown(
        override val rawText: String,
        val reason: NotFoundReason,
        val allowsProductSuggestions: Boolean = reason == NotFoundReason.PRODUCT_NOT_FOUND,
        override val confidence: Float = 0f
    ) : VoiceCommandIntent
}
