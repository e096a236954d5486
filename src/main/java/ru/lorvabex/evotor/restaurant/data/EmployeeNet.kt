/*
 * Employee record read by Gson; null rights later mean every right.
 */
package ru.lorvabex.evotor.restaurant.data

import com.google.gson.annotations.SerializedName

class EmployeeNet(
    val uuid: String,
    val rights: List<EmployeeRight.Right>?,
    @SerializedName("netmonet_code")
    val netMonetCode: String?
)
