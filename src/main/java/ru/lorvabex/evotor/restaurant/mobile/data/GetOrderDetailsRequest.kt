/*
 * Authorized request for one order's details, identified by its OrderId.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

import ru.evotor.framework.users.User

class GetOrderDetailsRequest(val uuid: OrderId, user: User, val scope: RequestScope? = RequestScope.MOBILE)
    : AuthorizedRequest(Type.GetOrderDetails, user)
