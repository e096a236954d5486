/*
 * Reply with the orders list, tagged GetOrdersList like its request.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

import ru.lorvabex.evotor.restaurant.data.Order

class GetOrdersListResponse(val orders: List<Order>) : BaseRequest(Type.GetOrdersList)
