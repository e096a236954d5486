/*
 * Indexes the snapshot's non-group products by uuid; a later duplicate uuid overwrites an earlier
 * one.
 */
package ru.lorvabex.evotor.restaurant.voice.util

import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.voice.adapter.MenuSnapshot

internal fun MenuSnapshot.resolveAllNonGroupProducts(): Map<String, Product> =
    products.asSequence()
        .filterNot(Product::isGroup)
        .associateBy { it.uuid }
