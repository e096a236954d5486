/*
 * Authorized catalog request whose scope defaults to MOBILE when built in Kotlin.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

import ru.evotor.framework.users.User

class GetCatalogsRequest(user: User, val scope: RequestScope? = RequestScope.MOBILE) : AuthorizedRequest(Type.GetCatalogs, user)
