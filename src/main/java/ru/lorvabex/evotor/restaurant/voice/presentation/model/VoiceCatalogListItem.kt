/*
 * Models the rows of a voice catalog list as section headers or products, each keyed by a
 * stableId.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation.model

import java.math.BigDecimal

sealed interface VoiceCatalogListItem {
    /**
     * Every row kind must supply this identifier.
     */
    val stableId: String

    data class SectionHeader(
        override val stableId: String,
        val title: String,
    ) : VoiceCatalogListItem

    data class Product(
        override val stableId: String,
        val productId: String,
        val name: String,
        val price: BigDecimal? = null,
        val imageUrl: String? = null,
    ) : VoiceCatalogListItem
}
