/*
 * Reads products, blocked group UUIDs and image URLs from one readable database and bundles them
 * into a MenuSnapshot.
 */
package ru.lorvabex.evotor.restaurant.voice.adapter

import android.content.Context

import ru.lorvabex.evotor.restaurant.data.BlockedGroup
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.data.ProductDetails

/**
 * Bridge to the legacy SQLite menu layer.
 */
class LegacyMenuAdapterImpl(
    private val context: Context
) : LegacyMenuAdapter {

    override fun getMenuSnapshot(): MenuSnapshot {
        // All three selects below share this one database handle taken from
        // DatabaseHelper.getInstance.
        val db = DatabaseHelper.getInstance(context).readableDatabase
        val products = Product.selectAll(db)
        // Collecting into a HashSet drops duplicate group UUIDs and gives fast membership checks.
        val blockedGroupUuids = BlockedGroup.select(db).mapTo(HashSet()) { it.uuid }
        // Only products that have an image URL end up in the map
        val productImageUrls = ProductDetails.select(db).mapNotNull { details ->
            details.imageUrl?.let { details.uuid to it }
        }.toMap()
        return MenuSnapshot(
            products = products,
            blockedGroupUuids = blockedGroupUuids,
            productImageUrls = productImageUrls
        )
    }
}
