package ru.lorvabex.evotor.restaurant.voice.ui

import ru.lorvabex.evotor.restaurant.voice.presentation.model.PreviewCartItem

/**
 * Pending cart lines are left out, so their quantities show no badge; for duplicate productIds the
 * last one wins.
 */
private fun List<PreviewCartItem>.toCatalogQuantityMap(): Map<String, Int> {
    return filterNot(PreviewCartItem::isPending)
        .associate { item -> item.productId to item.quantity }
}
