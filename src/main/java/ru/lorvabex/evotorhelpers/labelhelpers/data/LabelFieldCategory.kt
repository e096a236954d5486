/*
 * Groups label field types under categories, each with a Russian display title.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.data

enum class LabelFieldCategory(
    val title: String
) {
    Drawings("Графика"),
    Product("Поля товара"),
    Other("Прочие")
}
