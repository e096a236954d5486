/*
 * Serves restaurant orders and menu data by combining a remote mobile service with the local
 * database and settings. Order operations call a fresh MobileClientHelper asynchronously and route
 * each reply to the callback. The callback gets failed or success, and done always runs last in a
 * finally block. Every order received from the service has fillTable run against the local
 * database before the caller sees it. Product lookups read the local database synchronously, and
 * the user, admin flag and root menu come from SettingsHelper.
 */
package ru.lorvabex.evotor.restaurant.providers

import android.content.Context
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.data.PostOrderActionResponse
import ru.lorvabex.evotor.restaurant.mobile.net.MobileClientHelper
import java.util.Date

class MobileProvider(context: Context) : AbstractProvider(context) {
    private val settingsHelper = SettingsHelper(context)

    override fun getUser(): User? {
        return settingsHelper.mobileUser
    }

    override fun selectOpenedOrders(callback: Callback<List<Order>>) {
        MobileClientHelper(context).selectOrders { response, exception ->
            try {
                if (exception != null) {
                    callback.failed(exception)
                } else {
                    val orders = response?.orders
                    // A null order list triggers neither success nor failed, only done.
                    if (orders != null) {
                        for (order in orders) {
                            order.fillTable(database)
                        }

                        // 604800000 ms is 7 × 24 × 3600 × 1000, so only local orders with a
                        // pending sendToTerminal action from the last seven days are matched.
                        val openedUuids = Order.selectByNextAction(database, Order.NextAction.sendToTerminal, Date(System.currentTimeMillis() - 604800000 /*week*/))
                                .map { it.uuid }

                        // Server orders already queued locally for the terminal are hidden; if the
                        // server returns A and B and B is pending locally, the callback gets only
                        // A.
                        callback.success(orders.filter { it.uuid !in openedUuids })
                    }
                }
            } finally {
                // There is no catch here, so an exception from fillTable or the database query
                // still reaches done and then propagates out of the lambda.
                callback.done()
            }
        }
    }

    override fun getOrder(uuid: String, callback: Callback<Order>) {
        MobileClientHelper(context).getOrder(uuid) { response, exception ->
            try {
                if (exception != null) {
                    callback.failed(exception)
                } else {
                    val loadedOrder = response?.order
                    if (loadedOrder != null) {
                        loadedOrder.fillTable(database)
                    }
                    // Unlike saveOrder, a response without an order is reported as a failure.
                    callback.success(requireNotNull(loadedOrder))
                }
            } catch (e: Exception) {
                callback.failed(e)
            } finally {
                callback.done()
            }
        }
    }

    override fun saveOrder(order: Order, callback: Callback<Order>) {
        MobileClientHelper(context).saveOrder(order) { response: PostOrderActionResponse?, exception: Exception? ->
            try {
                if (exception != null) {
                    callback.failed(exception)
                } else {
                    val savedOrder = response?.order
                    // A reply without an order is silent: the callback gets only done.
                    if (savedOrder != null) {
                        savedOrder.fillTable(database)
                        callback.success(savedOrder)
                    }
                }
            } finally {
                callback.done()
            }
        }
    }

    override fun selectProducts(parentUuid: String?, callback: (List<ProductItem>) -> Unit) {
        // Runs synchronously, so the callback fires before this method returns.
        callback(Product.select(database, parentUuid).map { it.source })
    }

    override fun searchProducts(query: String, callback: (List<ProductItem>) -> Unit) {
        callback(Product.search(database, query).map { it.source })
    }

    override fun getProductsByIds(ids: Set<String>): MutableMap<String, ProductItem.Product> {
        return Product.selectByUuids(database, ids)
                .mapNotNull { product -> (product.source as? ProductItem.Product)?.let { Pair(product.uuid, it) } }
                .toMap().toMutableMap()
    }

    /**
     * No barcodes are ever available from this provider.
     */
    override fun getBarcodesForProduct(uuid: String): List<String> = emptyList()

    override fun getRootFolder(): ProductItem.ProductGroup? {
        return settingsHelper.rootMenu
    }

    override fun isAdminUser(): Boolean {
        return settingsHelper.isAdmin
    }

    override fun loadParentGroups(productUuid: String, callback: Callback<List<String>>) {
        MobileClientHelper(context).loadParentUuids(productUuid) { response, exception ->
            try {
                if (exception != null) {
                    callback.failed(exception)
                } else {
                    // A null response or null parentUUIDs leads only to done, without success or
                    // failed.
                    response?.parentUUIDs?.let { callback.success(it) }
                }
            } catch (e: Exception) {
                callback.failed(e)
            } finally {
                callback.done()
            }
        }
    }
}
