// Stand-in for the Evotor SDK, written for this build: the buyer named on a receipt.
package ru.evotor.framework.receipt

import java.util.Date

enum class PurchaserType { NATURAL_PERSON, ENTREPRENEUR, LEGAL_ENTITY }

enum class DocumentType {
    PASSPORT_RF, PASSPORT_DIPLOMATIC, TEMP_IDENTIFICATION, BIRTH_CERTIFICATE, OTHER_IDENTITY_DOC_RF,
    PASSPORT_FOREIGN_CITIZEN, OTHER_DOC_FOREIGN_CITIZEN_RECOGNIZED_RF, DOC_BY_FOREIGN_STATE_TO_STATELESS_PERSON,
    RESIDENT_CARD, TEMP_RESIDENCE_PERMIT, APP_REVIEW_CERTIFICATE_RECOGNITION_REFUGEE_PERSON_RF,
    REFUGEE_IDENTIFICATION, OTHER_IDENTITY_DOC_STATELESS_PERSONS, DOC_FOR_PERIOD_OF_CONSIDERATION_CITIZENSHIP_RF
}

data class Purchaser(
    val name: String,
    val innNumber: String?,
    val birthDate: Date?,
    val documentType: DocumentType?,
    val documentNumber: String?,
    val type: PurchaserType
)
