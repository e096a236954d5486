// Stand-in for the Evotor SDK, written for this build: a printed document's group (organisation, taxation system, whether it is printed).
package ru.evotor.framework.receipt

data class PrintGroup(
    val identifier: String,
    val type: Type,
    val orgName: String?,
    val orgInn: String?,
    val orgAddress: String?,
    val taxationSystem: TaxationSystem?,
    val shouldPrintReceipt: Boolean,
    val purchaser: Purchaser?,
    val medicineAttribute: String?
) {
    enum class Type { CASH_RECEIPT, INVOICE, STRICT_REPORTING_BLANK }
}
