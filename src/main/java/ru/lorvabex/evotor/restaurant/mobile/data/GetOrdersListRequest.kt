/*
 * Authorized request for the order list, sending the client versionCode, which may be null.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

import ru.evotor.framework.users.User

class GetOrdersListRequest(
        user: User,
        val versionCode: Int?,
        val scope: RequestScope? = RequestScope.MOBILE
) : AuthorizedRequest(Type.GetOrdersList, user)
