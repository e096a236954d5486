// Stand-in for the Evotor SDK, written for this build: one payment of a receipt.
package ru.evotor.framework.receipt

import ru.evotor.framework.component.PaymentPerformer
import ru.evotor.framework.payment.PaymentSystem
import java.math.BigDecimal

data class Payment(
    val uuid: String,
    val value: BigDecimal,
    val paymentSystem: PaymentSystem?,
    val paymentPerformer: PaymentPerformer,
    val purposeIdentifier: String?,
    val accountId: String?,
    val accountUserDescription: String?
)
