/*
 * Gives product rows a display name that falls back to productId.
 */
@file:JvmName("VoiceCatalogListItemKt")

package ru.lorvabex.evotor.restaurant.voice.presentation.model

/**
 * Whitespace-only names count as blank too.
 */
val VoiceCatalogListItem.Product.displayName: String
    get() = name.ifBlank { productId }
