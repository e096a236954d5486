/*
 * Builds the intent that hands an order to the delivery processor. The Input is serialized to JSON
 * with ServerAPI.GSON under the order_container extra.
 */
package ru.lorvabex.evotor.restaurant.helpers

import android.content.Intent
import ru.lorvabex.evotor.restaurant.ServerAPI

object DeliveryHelper {

    private const val ACTION_PROCESS_ORDER =
        "ru.lorvabex.evotor.delivery.ACTION_PROCESS_ORDER"
    private const val EXTRA_ORDER_CONTAINER = "order_container"

    /**
     * No package or component is set, so the system resolves the target by the action string
     * alone.
     */
    fun getIntent(input: Input): Intent =
        Intent().apply {
            action = ACTION_PROCESS_ORDER
            putExtra(
                EXTRA_ORDER_CONTAINER,
                ServerAPI.GSON.toJson(input)
            )
        }
}
