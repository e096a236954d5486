/*
 * Lists every field a label can hold, each with an icon drawable, a Russian title and a category
 * used to group it. Most entries are product data; print date and time fall under the other
 * category. Several price-related entries share the same price icon.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.data

import ru.lorvabex.evotorhelpers.R

enum class LabelFieldType(
    val iconId: Int,
    val title: String,
    val category: LabelFieldCategory
)
{
    product_name(R.drawable.ic_product_name, "Наим. товара", LabelFieldCategory.Product),
    product_code(R.drawable.ic_number, "Код", LabelFieldCategory.Product),
    barcode_number(R.drawable.ic_number, "ШК (число)", LabelFieldCategory.Product),
    price(R.drawable.ic_price, "Цена", LabelFieldCategory.Product),
    /**
     * Date and time come from the moment of printing, not from the product, hence the other
     * category.
     */
    date(R.drawable.ic_date, "Дата печати", LabelFieldCategory.Other),
    description(R.drawable.ic_description, "Описание", LabelFieldCategory.Product),
    measure(R.drawable.ic_measure, "ЕИ", LabelFieldCategory.Product),
    price_old(R.drawable.ic_price, "Старая цена", LabelFieldCategory.Product),
    total(R.drawable.ic_price, "Сумма", LabelFieldCategory.Product),
    quantity(R.drawable.ic_quantity, "Количество", LabelFieldCategory.Product),
    time(R.drawable.ic_time, "Время печати", LabelFieldCategory.Other),
    product_discount_absolute(R.drawable.ic_price, "Скидка (руб.)", LabelFieldCategory.Product),
    product_discount_percent(R.drawable.ic_price, "Скидка (%)", LabelFieldCategory.Product),
    product_base_price(R.drawable.ic_price, "Цена за ед.", LabelFieldCategory.Product)
}
