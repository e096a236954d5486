/*
 * Bundles a receipt type, an optional SetExtra, the user uuid and name, an optional discount, and
 * a phone and email. Only the user fields are mutable.
 */
package ru.lorvabex.evotor.restaurant.helpers

import java.math.BigDecimal
import ru.evotor.framework.core.action.event.receipt.changes.receipt.SetExtra
import ru.evotor.framework.receipt.Receipt

class EvoPrintConfig(
    val type: Receipt.Type,
    val extra: SetExtra?,
    var userUuid: String,
    var userName: String,
    val receiptDiscount: BigDecimal?,
    val phone: String?,
    val email: String?
)
