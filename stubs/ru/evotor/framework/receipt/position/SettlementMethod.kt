// Stand-in for the Evotor SDK, written for this build: how a position is settled.
package ru.evotor.framework.receipt.position

import java.math.BigDecimal

sealed class SettlementMethod : java.io.Serializable {
    class FullPrepayment : SettlementMethod()
    class PartialPrepayment : SettlementMethod()
    class AdvancePayment : SettlementMethod()
    class FullSettlement : SettlementMethod()
    class PartialSettlement(val amount: BigDecimal) : SettlementMethod()
    class Lend : SettlementMethod()
    class LoanPayment : SettlementMethod()

    override fun equals(other: Any?) = other != null && other.javaClass == javaClass &&
            (this !is PartialSettlement || amount.compareTo((other as PartialSettlement).amount) == 0)
    override fun hashCode() = javaClass.hashCode()
}
