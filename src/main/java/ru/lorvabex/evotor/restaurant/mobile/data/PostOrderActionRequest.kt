/*
 * Authorized request sending an Order for an action, answered by PostOrderActionResponse.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.data.Order

class PostOrderActionRequest(val order: Order, user: User, val scope: RequestScope? = RequestScope.MOBILE)
    : AuthorizedRequest(Type.PostOrderAction, user)
