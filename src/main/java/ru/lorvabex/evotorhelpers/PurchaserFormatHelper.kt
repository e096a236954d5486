/*
 * Formats a receipt purchaser's details as multiline text and maps DocumentType and PurchaserType
 * to Russian titles. Both formatters return the same fixed message for a null purchaser. Otherwise
 * they append only the fields that are present, and fullDescription uses the title extensions
 * defined at the end for the type and the document.
 */
package ru.lorvabex.evotorhelpers

import ru.evotor.framework.receipt.Purchaser
import ru.lorvabex.helpers.formatBirthdate
import ru.evotor.framework.receipt.DocumentType
import ru.evotor.framework.receipt.PurchaserType

object PurchaserFormatHelper {

    /**
     * Краткий формат представления
     */
    fun description(purchaser: Purchaser?) = when (purchaser) {
        null -> "Реквизиты покупателя отсутсвуют"
        else -> buildString {
            // Each field that is present adds one line ending in '\n', with the INN unlabeled and
            // the others labeled. A purchaser whose fields are all null yields an empty string,
            // which differs from the null-purchaser message.
            purchaser.innNumber?.let { append(it); append('\n') }
            purchaser.documentNumber?.let { append("Номер документа: $it"); append('\n') }
            purchaser.birthDate?.let { append("Дата рождения: ${it.formatBirthdate()}"); append('\n') }
        }
    }

    /**
     * Полный бюрократический формат
     */
    fun fullDescription(purchaser: Purchaser?) = when (purchaser) {
        null -> "Реквизиты покупателя отсутсвуют"
        else -> buildString {
            // This always starts with a header, then the type title (empty when the type is null),
            // a blank line and the name. The optional fields follow unlabeled, one per line, in
            // the same order as in description, with the document type title placed before its
            // number.
            append("Покупатель");
            append('\n')
            append(purchaser.type?.title.orEmpty());
            append('\n');
            append('\n')
            append(purchaser.name.toString()); append('\n')
            purchaser.innNumber?.let { append(it); append('\n') }
            purchaser.documentType?.let { append(it.title); append('\n') }
            purchaser.documentNumber?.let { append(it); append('\n') }
            purchaser.birthDate?.let { append(it.formatBirthdate()); append('\n') }
        }
    }

}

/**
 * Each title starts with a numeric code followed by the Russian document name; DocumentType values
 * not listed here map to "no description".
 */
val DocumentType.title: String
    get() = when(this){
        DocumentType.PASSPORT_RF -> "21 Паспорт гражданина РФ"
        DocumentType.PASSPORT_DIPLOMATIC -> """22 Паспорт гражданина РФ, дипломатический паспорт, служебный паспорт, удостоверяющие личность гражданина Российской Федерации за пределами РФ."""
        DocumentType.TEMP_IDENTIFICATION -> """26 Временное удостоверение личности гражданина Российской Федерации, выдаваемое на период оформления паспорта гражданина РФ."""
        DocumentType.BIRTH_CERTIFICATE -> """27 Свидетельство о рождении гражданина РФ (для граждан Российской Федерации в возрасте до 14 лет)"""
        DocumentType.OTHER_IDENTITY_DOC_RF -> """28 Иные документы, признаваемые документами, удостоверяющими личность гражданина РФ в соответствии с законодательством РФ"""
        DocumentType.PASSPORT_FOREIGN_CITIZEN -> "31 Паспорт иностранного гражданина"
        DocumentType.OTHER_DOC_FOREIGN_CITIZEN_RECOGNIZED_RF -> """32 Иные документы, признаваемые документами, удостоверяющими личность иностранного гражданина в соответствии с законодательством РФ и международным договором РФ"""
        DocumentType.DOC_BY_FOREIGN_STATE_TO_STATELESS_PERSON -> """33 Документ, выданный иностранным государством и признаваемый в соответствии с международным договором РФ в качестве документа, удостоверяющего личность лица без гражданства. """
        DocumentType.RESIDENT_CARD -> """34 Вид на жительство (для лиц без гражданства)"""
        DocumentType.TEMP_RESIDENCE_PERMIT -> """35 Разрешение на временное проживание (для лиц без гражданства)"""
        DocumentType.APP_REVIEW_CERTIFICATE_RECOGNITION_REFUGEE_PERSON_RF -> """36 Свидетельство о рассмотрении ходатайства о признании лица без гражданства беженцем на территории РФ по существу"""
        DocumentType.REFUGEE_IDENTIFICATION -> "37 Удостоверение беженца"
        DocumentType.OTHER_IDENTITY_DOC_STATELESS_PERSONS -> """38 Иные документы, признаваемые документами, удостоверяющими личность лиц без гражданства в соответствии с законодательством РФ и международным договором РФ"""
        DocumentType.DOC_FOR_PERIOD_OF_CONSIDERATION_CITIZENSHIP_RF -> """40 Документ, удостоверяющий личность лица, не имеющего действительного документа, удостоверяющего личность, на период рассмотрения заявления о признании гражданином РФ или о приеме в гражданство РФ"""
        else -> "no description"
    }

/**
 * There is no else branch, so the compiler requires every PurchaserType value to be listed, and a
 * new value in the library would stop this from compiling.
 */
val PurchaserType.title: String
    get() = when(this){
        PurchaserType.NATURAL_PERSON -> "Физическое лицо"
        PurchaserType.ENTREPRENEUR -> "Индивидуальный предприниматель"
        PurchaserType.LEGAL_ENTITY -> "Юридическое лицо."
    }
