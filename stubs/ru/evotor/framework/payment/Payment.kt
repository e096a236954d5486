// Stand-in for the Evotor SDK, written for this build: payment types, payment systems and a payment's purpose.
package ru.evotor.framework.payment

import ru.evotor.framework.component.PaymentPerformer
import java.math.BigDecimal

enum class PaymentType { UNKNOWN, CASH, ELECTRON, ADVANCE, CREDIT, COUNTEROFFER }

data class PaymentSystem(val paymentType: PaymentType, val userDescription: String, val paymentSystemId: String)

data class PaymentPurpose(
    val identifier: String,
    val paymentSystemId: String?,
    val paymentPerformer: PaymentPerformer?,
    val total: BigDecimal,
    val accountId: String?,
    val userMessage: String?
)
