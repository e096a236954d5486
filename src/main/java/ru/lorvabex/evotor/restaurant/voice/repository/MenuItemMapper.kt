/*
 * Converts a catalog product into a menu item for voice search. It returns null for groups and for
 * products whose source is not an SDK product.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

import ru.evotor.framework.inventory.ProductItem
import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem

internal class MenuItemMapper {
    fun map(product: Product, imageUrl: String?): MenuItem? {
        if (product.isGroup) return null
        // The measure name comes from the SDK product, so any other source type gives no item.
        val sdkProduct = product.source as? ProductItem.Product ?: return null
        return MenuItem(
            id = product.uuid,
            name = product.name,
            price = product.price,
            measure = sdkProduct.measure.name,
            imageUrl = imageUrl
        )
    }
}
