/*
 * Gson-mapped group: modifier uuids with positions, plus optional product uuids the group applies
 * to.
 */
package ru.lorvabex.evotor.restaurant.data

import com.google.gson.annotations.SerializedName

class ModificatorGroup(val modis: List<Modi>, val products: List<Product>?) {
    class Modi(
        @SerializedName("modi_uuid")
        val modiUuid: String,
        @SerializedName("position")
        val position: Int = 0
    )

    class Product(@SerializedName("product_uuid") val productUuid: String)
}
