// Stand-in for the Evotor SDK, written for this build: a receipt (header and printed documents).
package ru.evotor.framework.receipt

import java.math.BigDecimal
import java.util.Date

data class Receipt(val header: Header, val printDocuments: List<PrintReceipt>) {

    val positions: List<Position> get() = printDocuments.flatMap { it.positions }
    val payments: List<Payment> get() = printDocuments.flatMap { it.payments.keys }
    /** The document discount over all printed documents. */
    val discount: BigDecimal get() = printDocuments.fold(BigDecimal.ZERO) { s, d -> s.add(d.discount) }

    enum class Type { SELL, PAYBACK, BUY, BUYBACK, CORRECTION_INCOME, CORRECTION_OUTCOME, CORRECTION_RETURN_INCOME, CORRECTION_RETURN_OUTCOME }

    class Header(
        val uuid: String,
        val baseReceiptUuid: String?,
        val number: String?,
        val type: Type,
        val date: Date?,
        val clientEmail: String?,
        val clientPhone: String?,
        val extra: String?,
        val sessionNumber: Long? = null,
        isReceiptFromInternet: Boolean = false,
        val paymentAddress: String? = null,
        val paymentPlace: String? = null
    ) {
        val receiptFromInternet = isReceiptFromInternet
    }

    /** One printed document: its positions, payments with their amounts, change and discounts by position uuid. */
    data class PrintReceipt(
        val printGroup: PrintGroup?,
        val positions: List<Position>,
        val payments: Map<Payment, BigDecimal>,
        val changes: Map<Payment, BigDecimal>,
        val discounts: Map<String, BigDecimal>?
    ) {
        val discount: BigDecimal get() = discounts.orEmpty().values.fold(BigDecimal.ZERO, BigDecimal::add)
    }
}
