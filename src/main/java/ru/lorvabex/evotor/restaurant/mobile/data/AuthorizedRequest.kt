/*
 * Base for requests that carry the User on whose behalf they run.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

import ru.evotor.framework.users.User

abstract class AuthorizedRequest(type: Type, val user: User) : BaseRequest(type)
