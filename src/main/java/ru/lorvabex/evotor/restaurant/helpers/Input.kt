package ru.lorvabex.evotor.restaurant.helpers

import ru.lorvabex.evotor.restaurant.data.Order

/**
 * What the delivery app receives (as JSON in "order_container"): the order handed over to it.
 */
data class Input(val order: Order)
