/*
 * Serves orders from the inherited local database and products from the Evotor inventory,
 * reporting results to the caller synchronously. The order methods wrap their work in
 * try/catch/finally, so each call reports success or failed and then always reports done. Product
 * listing and search run a ProductQuery against the terminal inventory. The results are then
 * refined with locally stored group positions, or with the allowed-parents table when a root menu
 * is configured. Saving an order may take the next daily queue number from SettingsHelper before
 * the order is written.
 */
package ru.lorvabex.evotor.restaurant.providers

import android.content.Context

import ru.evotor.framework.inventory.InventoryApi
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductQuery
import ru.evotor.framework.users.User
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotor.restaurant.data.AllowedProductParents
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.data.ProductDetails
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotorhelpers.InventoryHelper
import ru.lorvabex.evotorhelpers.UsersHelper

class EvotorProvider(context: Context) : AbstractProvider(context) {

    /**
     * Settings holder shared by saveOrder for queue numbers and by searchProducts for the
     * root-menu check.
     */
    private val settingHelper = SettingsHelper(context)

    override fun getUser(): User? = UserApi.getAuthenticatedUser(context)

    override fun selectOpenedOrders(callback: Callback<List<Order>>) {
        try {
            callback.success(Order.selectOpened(database))
        } catch (e: Exception) {
            callback.failed(e)
        } finally {
            callback.done()
        }
    }

    override fun getOrder(uuid: String, callback: Callback<Order>) {
        try {
            // requireNotNull turns a missing order into an IllegalArgumentException, so the caller
            // gets failed instead of success with null.
            callback.success(requireNotNull(Order.select(database, uuid)))
        } catch (e: Exception) {
            callback.failed(e)
        } finally {
            callback.done()
        }
    }

    override fun saveOrder(order: Order, callback: Callback<Order>) {
        try {
            // Only orders with neither a table nor a queue number get a number. A re-saved queue
            // order keeps its existing number because queueNumber is already set.
            if (order.queueNumber == null && order.tableUuid == null) {
                order.queueNumber = settingHelper.getAndIncrementDailyQueueNumber()
            }

            order.write(database)

            // Reads the order back so the callback receives the stored state; a missing row fails
            // the same way as in getOrder.
            val newOrder = requireNotNull(Order.select(database, order.uuid))
            callback.success(newOrder)
        } catch (e: Exception) {
            callback.failed(e)
        } finally {
            callback.done()
        }
    }

    override fun selectProducts(parentUuid: String?, callback: (items: List<ProductItem>) -> Unit) {
        val query = ProductQuery()
        val items = query.parentUuid.equal(parentUuid)
            .sortOrder(ProductQuery.SortOrder().addFieldSorter("IS_GROUP").desc()
                    .name.asc()
            )
            .execute(context)
            ?.toList()
        // Null entries are dropped, and a null query result becomes an empty list before the
        // positional re-sort.
        callback(sortProductsByPosition(items.orEmpty().filterNotNull()))
    }

    private fun sortProductsByPosition(products: List<ProductItem>): List<ProductItem> {
        val details = ProductDetails.select(database)
        val positions = details.map { it.uuid to it.position }.toMap()
        // compareBy puts false before true, so groups come first. Groups without a stored position
        // count as 0, and all products share 0, so products fall back to name order. For example,
        // group A at position 2, group B with no position and product C sort as B, A, C.
        return products.sortedWith(
                compareBy(
                        { it !is ProductItem.ProductGroup }, // Сначала папки, потом продукты
                        { if (it is ProductItem.ProductGroup) positions[it.uuid] ?: 0 else 0 }, // папки сортируются по позиции
                        { it.name } // Продукты сортируются по именам
                )
        )
    }

    override fun searchProducts(query: String, callback: (products: List<ProductItem>) -> Unit) {
        val productsQuery = ProductQuery()
        val products = productsQuery.addFieldFilter<Boolean>("IS_GROUP")
                .equal(false)
                .and(ProductQuery().name.like("%$query%")
                        .or()
                        .code.equal(query)
                )
                .sortOrder(ProductQuery.SortOrder().addFieldSorter("IS_GROUP").desc()
                        .name.asc()
                )
                .execute(context)
                ?.toList()
                .orEmpty()
                .filterNotNull()

        // With a root menu set, only results whose parent group passes AllowedProductParents are
        // kept, and products without a parent are dropped.
        if (settingHelper.rootMenu != null) {
            callback(products.filter { item ->
                item.parentUuid?.let { parentUuid ->
                    AllowedProductParents.isAllowedProduct(database, parentUuid)
                } ?: false
            })
        } else {
            callback(products)
        }
    }

    override fun getProductsByIds(ids: Set<String>): Map<String, ProductItem.Product> {
        return Product.selectByUuids(database, ids)
                .mapNotNull {
                    // Entries whose source is not a ProductItem.Product are skipped. If uuids
                    // repeat, the last entry wins in toMap.
                    val product = it.source as? ProductItem.Product ?: return@mapNotNull null
                    it.uuid to product
                }.toMap()
    }

    override fun getBarcodesForProduct(productUuid: String): List<String> =
            InventoryApi.getAllBarcodesForProduct(context, productUuid)

    override fun loadParentGroups(productUuid: String, callback: Callback<List<String>>) {
        try {
            val parents = InventoryHelper.getParents(context, productUuid)
                    .map { it.uuid }
            callback.success(parents)
        } catch (e: Exception) {
            callback.failed(e)
        } finally {
            callback.done()
        }
    }

    override fun getRootFolder(): ProductItem.ProductGroup? = SettingsHelper(context).rootMenu

    /**
     * Admin status depends only on the authenticated user holding the SETTINGS_MENU grant.
     */
    override fun isAdminUser(): Boolean = UsersHelper.hasGrant(context, "SETTINGS_MENU")

}
