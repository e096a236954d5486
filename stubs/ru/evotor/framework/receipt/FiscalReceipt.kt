// Stand-in for the Evotor SDK, written for this build: the fiscal data of a printed receipt.
package ru.evotor.framework.receipt

import java.util.Date

data class FiscalReceipt(
    val documentNumber: Long,
    val sessionNumber: Long,
    val fiscalStorageNumber: String,
    val fiscalIdentifier: Long,
    val kktRegistrationNumber: String,
    val creationDate: Date
)
