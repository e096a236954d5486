/*
 * Holds a Gson-mapped floor layout: an image URL, and a placement rectangle for each map key.
 */
package ru.lorvabex.evotor.restaurant.data

import com.google.gson.annotations.SerializedName

data class TableArrangement(
    @SerializedName("image_url") val imageUrl: String,
    val tables: Map<String, TablePlacement>
) {
    class TablePlacement(
        val top: Float,
        val left: Float,
        val width: Float,
        val height: Float,
    )
}
