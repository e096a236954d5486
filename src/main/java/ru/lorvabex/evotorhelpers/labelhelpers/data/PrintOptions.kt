/*
 * Carries per-print choices: template id, user field values and label settings, all nullable.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.data

class PrintOptions(
    val templateUuid: String?,
    val userFields: Map<String, String>?,
    val options: LabelSettings?
) {
    class LabelSettings(
        val isBasePricePrintingEnabled: Boolean? = null,
        val productNameShouldContainQuantity: Boolean? = null,
    )
}
