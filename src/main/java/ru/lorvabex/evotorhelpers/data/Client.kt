/*
 * Holds a customer's name, contact and identity details, plus a mutable list of custom field
 * values keyed by field uuid, in a form Gson can serialize.
 */
package ru.lorvabex.evotorhelpers.data

import com.google.gson.annotations.SerializedName

data class Client(
        val name: String = "",
        val phone: String? = null,
        val inn: String? = null,
        val passport: String? = null,
        val address: String? = null,
        val comment: String? = null,
        val fields: MutableList<FieldValue> = ArrayList()
) {

    /**
     * Gson reads and writes fieldUuid under the JSON key field_uuid.
     */
    data class FieldValue(
            @SerializedName("field_uuid")
            val fieldUuid: String,
            val value: String?
    )

}
