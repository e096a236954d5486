/*
 * Adapts callback-based order functions to LegacyOrderAdapter and turns the save callback into a
 * suspending call. Each operation is a function passed in, so an AbstractProvider or plain lambdas
 * can supply it.
 */
package ru.lorvabex.evotor.restaurant.voice.adapter

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider

/**
 * Bridge to the legacy order pipeline.
 */
class LegacyOrderAdapterImpl(
    private val currentUser: () -> User?,
    private val productsByIds: (Set<String>) -> Map<String, ProductItem.Product?>,
    private val orderSaver: (Order, AbstractProvider.Callback<Order>) -> Unit
) : LegacyOrderAdapter {

    /**
     * Wires each function to the provider's matching method reference.
     */
    constructor(provider: AbstractProvider) : this(
        currentUser = provider::getUser,
        productsByIds = provider::getProductsByIds,
        orderSaver = provider::saveOrder,
    )

    override fun getCurrentUser(): User? = currentUser()

    override fun getProductsByIds(ids: Set<String>): Map<String, ProductItem.Product?> = productsByIds(ids)

    /**
     * Suspends until the saver calls success or failed; cancelling the caller does not stop the
     * saver itself.
     */
    override suspend fun saveOrder(order: Order): Order = suspendCancellableCoroutine { continuation ->
        orderSaver(order, object : AbstractProvider.Callback<Order> {
            override fun success(result: Order) {
                // The isActive check skips resuming after cancellation or an earlier resume, so a
                // late or repeated callback is ignored.
                if (continuation.isActive) {
                    continuation.resume(result)
                }
            }

            override fun failed(error: Throwable) {
                if (continuation.isActive) {
                    continuation.resumeWithException(error)
                }
            }

            override fun done() = Unit
        })
    }
}
