/*
 * Declares the data access a provider must offer: the current user, orders, the product tree,
 * search and barcodes. The companion picks the concrete provider from SettingsHelper flags. Order
 * and group loads report through Callback, and product listing and search report through plain
 * lambdas. getProductsByIds and getBarcodesForProduct return their results directly. Each instance
 * obtains the database in its constructor and shares it with subclasses.
 */
package ru.lorvabex.evotor.restaurant.providers

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import kotlin.NotImplementedError

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper

abstract class AbstractProvider(
    protected val context: Context
) {
    private val databaseHelper: DatabaseHelper = DatabaseHelper.getInstance(context)
    /**
     * This is read during construction, before any subclass body runs, so subclasses can use it
     * from their own initializers.
     */
    protected val database: SQLiteDatabase = databaseHelper.writableDatabase

    abstract fun getUser(): User?
    abstract fun isAdminUser(): Boolean
    abstract fun getOrder(uuid: String, callback: Callback<Order>)
    abstract fun selectOpenedOrders(callback: Callback<List<Order>>)
    abstract fun saveOrder(order: Order, callback: Callback<Order>)
    abstract fun getRootFolder(): ProductItem.ProductGroup?
    abstract fun selectProducts(parentUuid: String?, callback: (List<ProductItem>) -> Unit)
    abstract fun loadParentGroups(productUuid: String, callback: Callback<List<String>>)
    abstract fun searchProducts(query: String, callback: (List<ProductItem>) -> Unit)
    abstract fun getProductsByIds(ids: Set<String>): Map<String, ProductItem.Product?>
    abstract fun getBarcodesForProduct(uuid: String): List<String>

    companion object {
        // isEvotorVersion is checked first, so it wins if both flags are set. If neither flag is
        // set, NotImplementedError is thrown.
        fun getInstance(context: Context): AbstractProvider = when {
            SettingsHelper.isEvotorVersion -> EvotorProvider(context)
            SettingsHelper.isPlayVersion -> MobileProvider(context)
            else -> throw NotImplementedError()
        }
    }

    interface Callback<T> {
        fun success(result: T)
        fun failed(error: Throwable)
        fun done()
    }
}
