/*
 * Maps the snake_case keys menu_root and netmonet_wpid to nullable strings through Gson.
 */
package ru.lorvabex.evotor.restaurant.data.cloud

import com.google.gson.annotations.SerializedName

class Store(
    @SerializedName("menu_root") val menuRoot: String?,
    @SerializedName("netmonet_wpid") val netmonetWpid: String?
)
