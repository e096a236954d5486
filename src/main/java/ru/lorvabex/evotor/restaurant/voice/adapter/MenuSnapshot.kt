/*
 * Carries one menu read: products, blocked group UUIDs, and image URLs keyed by UUID.
 */
package ru.lorvabex.evotor.restaurant.voice.adapter

import ru.lorvabex.evotor.restaurant.data.Product

data class MenuSnapshot(
    val products: List<Product>,
    val blockedGroupUuids: Set<String>,
    val productImageUrls: Map<String, String>
)
