/*
 * Request body that pairs a new external-order state with a comment.
 */
package ru.lorvabex.evotor.restaurant.data.net

import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder

class UpdateExternalOrderRequest(val state: ExtOrder.State, val comment: String)
