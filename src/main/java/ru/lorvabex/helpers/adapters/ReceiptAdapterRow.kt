/*
 * Describes each kind of line a receipt list can show: data-free objects for dividers and spacing,
 * and classes carrying the text or amounts for headers, rows, positions, totals and links.
 */
package ru.lorvabex.helpers.adapters

import java.math.BigDecimal

sealed class ReceiptAdapterRow {

    object Divider: ReceiptAdapterRow()

    object SpaceDivider: ReceiptAdapterRow()

    object DotSepator: ReceiptAdapterRow()

    class Total(val total: String): ReceiptAdapterRow()

    class Header(
        val title: String,
        val subtitle: String? = null,
        val body: String?
    ): ReceiptAdapterRow()

    class Row(
        val first: String,
        val second: String,
        val isBold: Boolean = false
    ): ReceiptAdapterRow()


    class PositionRow(val name: String, val price: BigDecimal, val quantity: BigDecimal, val discount: BigDecimal, val total: BigDecimal): ReceiptAdapterRow()
    /**
     * The adapter hides the clear link for this row when clearCommand is null.
     */
    class RowLink(val title: String, val text: String, val command: String, val clearCommand: String?): ReceiptAdapterRow()

}
