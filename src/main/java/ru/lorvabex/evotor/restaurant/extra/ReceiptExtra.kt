/*
 * Maps the order data kept in a receipt header's extra to and from JSON, using the SerializedName
 * keys in both directions. from parses the header's extra string with Gson. toSetExtra turns this
 * object back into a JSONObject wrapped in a SetExtra receipt change.
 */
package ru.lorvabex.evotor.restaurant.extra

import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

import ru.evotor.framework.core.action.event.receipt.changes.receipt.SetExtra
import ru.evotor.framework.receipt.Receipt
import ru.lorvabex.evotor.restaurant.ServerAPI

class ReceiptExtra(
    @field:SerializedName("order_id") val orderId: Long?,
    @field:SerializedName("order_uuid") val orderUuid: String,
    @field:SerializedName("queue_number") val queueNumber: Int?,
    @field:SerializedName("close") val orderClose: Boolean? = false,
    @field:SerializedName("user_uuid") val userUuid: String?,
    @field:SerializedName("table_number") val tableNumber: Int?
) {

    companion object {
        @JvmStatic
        fun from(receipt: Receipt): ReceiptExtra?
            = ServerAPI.GSON.fromJson(
                receipt.header.extra,
                object : TypeToken<ReceiptExtra>() {}.type
            )
    }

    fun toSetExtra(): SetExtra {
        return SetExtra(JSONObject(ServerAPI.GSON.toJson(this)))
    }
}
