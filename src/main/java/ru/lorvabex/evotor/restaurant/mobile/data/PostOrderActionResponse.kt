/*
 * Reply returning an Order after an action, tagged PostOrderAction.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

import ru.lorvabex.evotor.restaurant.data.Order

class PostOrderActionResponse(val order: Order) : BaseRequest(Type.PostOrderAction)
