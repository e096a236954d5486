/*
 * Turns a customer's voice cart into a saved order. It checks the cart and the current user, looks
 * up all products in one batch, builds an order marked as coming from customer voice and awaiting
 * confirmation, then saves it. Failures are returned as Result variants rather than thrown, except
 * coroutine cancellation.
 */
package ru.lorvabex.evotor.restaurant.voice.customer

import java.util.concurrent.CancellationException
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.voice.adapter.LegacyOrderAdapter

class CustomerDraftOrderUseCase(
    private val orderAdapter: LegacyOrderAdapter,
) {

    suspend operator fun invoke(
        cartItems: List<DraftCartItem>,
    ): Result {
        if (cartItems.isEmpty()) {
            return Result.ValidationError("Корзина пуста")
        }

        val currentUser = orderAdapter.getCurrentUser()
            ?: return Result.ValidationError("Не удалось определить пользователя")

        // A missing product becomes a ValidationError with its message. Any other failure while
        // building, including the product lookup, becomes a SaveError.
        val order = try {
            buildOrder(
                user = currentUser,
                cartItems = cartItems,
            )
        } catch (error: MissingProductException) {
            return Result.ValidationError(error.message.orEmpty())
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine is not turned into a SaveError.
            throw error
        } catch (error: Throwable) {
            return Result.SaveError(error)
        }

        return try {
            Result.Success(
                order = orderAdapter.saveOrder(order),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.SaveError(error)
        }
    }

    private fun buildOrder(
        user: User,
        cartItems: List<DraftCartItem>,
    ): Order {
        // Ids go into an ordered set, so a product that appears twice in the cart is requested
        // once. Each cart line still becomes its own position.
        val productsById = orderAdapter.getProductsByIds(
            ids = cartItems.mapTo(linkedSetOf()) { it.productId },
        )

        return Order(user, null).run {
            origin = Order.Origin.CUSTOMER_VOICE
            nextAction = Order.NextAction.confirm
            setPositions(cartItems.map { cartItem ->
                val product = productsById[cartItem.productId]
                    ?: throw MissingProductException("Товар «${cartItem.name}» не найден в меню")

                // uuid here is the new order's own, taken from the run receiver.
                OrderPosition(uuid, product, cartItem.quantity, null, null)
            })
            this
        }
    }

    sealed interface Result {
        data class Success(
            val order: Order,
        ) : Result

        data class ValidationError(
            val message: String,
        ) : Result

        data class SaveError(
            val error: Throwable,
        ) : Result
    }

    private class MissingProductException(
        override val message: String,
    ) : IllegalStateException(message)
}
