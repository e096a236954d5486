/*
 * User list request that carries no User itself, only versionCode and scope.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

class GetUsersRequest(val versionCode: Int?, val scope: RequestScope? = RequestScope.MOBILE) : BaseRequest(Type.GetUsers)
