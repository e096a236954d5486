/*
 * Reply carrying a single Order under the GetOrderDetails tag.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

import ru.lorvabex.evotor.restaurant.data.Order

class GetOrderDetailsResponse(val order: Order) : BaseRequest(Type.GetOrderDetails)
