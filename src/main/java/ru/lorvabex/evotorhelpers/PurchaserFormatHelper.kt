package ru.lorvabex.evotorhelpers

import ru.evotor.framework.receipt.Purchaser
import ru.lorvabex.helpers.formatBirthdate

object PurchaserFormatHelper {

    /**
     * Краткий формат представления
     */
    fun description(purchaser: Purchaser?) = when (purchaser) {
        // Null gives a fixed message instead of an empty string.
        null -> "Реквизиты покупателя отсутсвуют"
        else -> buildString {
            // Each field that is present adds its own line ending in '\n'; when all of them are
            // null the result is an empty string.
            purchaser.innNumber?.let { append(it); append('\n') }
            purchaser.documentNumber?.let { append("Номер документа: $it"); append('\n') }
            purchaser.birthDate?.let { append("Номер документа: ${formatBirthdate(it)}"); append('\n') }
        }
    }

    /**
     * Полный бюрократический формат
     */
    fun fullDescription(purchaser: Purchaser?) = when (purchaser) {
        null -> "Реквизиты покупателя отсутсвуют"
        else -> buildString {
            append("Покупатель");
            append('\n')
            append(getTitle(purchaser.type));
            append('\n');
            append('\n')
            // name is written through toString(), so a null name prints as "null".
            append(purchaser.name.toString()); append('\n')
            purchaser.innNumber?.let { append(it); append('\n') }
            purchaser.documentType?.let { append(getTitle(it)); append('\n') }
            purchaser.documentNumber?.let { append(it); append('\n') }
            purchaser.birthDate?.let { append(formatBirthdate(it)); append('\n') }
        }
    }

}
