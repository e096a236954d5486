/*
 * Declares the order-side calls: reading the current user, looking up products by id, and saving
 * an order by suspending until it completes.
 */
package ru.lorvabex.evotor.restaurant.voice.adapter

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.data.Order

interface LegacyOrderAdapter {
    fun getCurrentUser(): User?
    fun getProductsByIds(ids: Set<String>): Map<String, ProductItem.Product?>
    suspend fun saveOrder(order: Order): Order
}
