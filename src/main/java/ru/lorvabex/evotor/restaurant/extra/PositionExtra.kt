/*
 * Encodes a position index as a receipt ExtraKey. Gson serializes this object's fields, the
 * position and the fixed _uuid marker, into a JSON string that becomes the key, tagged with the
 * app UUID.
 */
package ru.lorvabex.evotor.restaurant.extra

import ru.evotor.framework.receipt.ExtraKey
import ru.lorvabex.evotor.restaurant.Constants
import ru.lorvabex.evotor.restaurant.ServerAPI

class PositionExtra(
    val position: Int,
) {
    companion object {
        private const val MAGIC_UUID = "645fafe2-15d5-46be-b1db-588fd6a40e6b"
    }

    // Serialized by Gson together with the position
    @Suppress("unused")
    private val _uuid = MAGIC_UUID

    fun toExtraKey(): ExtraKey {
        return ExtraKey(
            ServerAPI.GSON.toJson(this),
            Constants.APP_UUID,
            null
        )
    }

}
