package ru.lorvabex.evotor.restaurant

import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder

/**
 * Устанавливает состояние заказа как выполненный
 * и закрывает активити
 */
internal class StateOrderAndCloseAction(
    private val order: Order,
    private val activity: OrderEditActivity
) : () -> Unit {

    /**
     * Если это внешний заказ,
     * то обновляет его статус
     *
     * Завершает активити (т.е. заказать закрывается)
     */
    override fun invoke() {
        // Only orders with an externalUuid get a state update. The activity finishes either way.
        order.externalUuid?.let {
            activity.updateExternalOrderState(it, ExtOrder.State.DONE)
        }
        activity.finish()
    }
}
