/*
 * Builds the list of display rows for a receipt screen, in the order the append calls are made.
 * Each append method adds rows to one private list and returns the same builder, so calls can be
 * chained. A position expands into a main row, then optional tax, settlement, discount and agent
 * rows, and ends with a dotted separator. Both total methods first remove a trailing separator and
 * then draw a divider, so totals are expected to follow the positions.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context
import ru.evotor.framework.receipt.Payment
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.Purchaser
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.receipt.position.AgentRequisites
import ru.evotor.framework.receipt.position.SettlementMethod
import ru.lorvabex.helpers.FormatHelper
import ru.lorvabex.helpers.adapters.ReceiptAdapterRow
import ru.lorvabex.helpers.formatCurrencySymbol
import java.math.BigDecimal
import java.util.Locale

open class DisplayReceiptBuilder {

    /**
     * Returns the backing list itself, typed as read-only, so rows appended later also show up in
     * a list obtained earlier.
     */
    val lines: List<ReceiptAdapterRow>
        get() = _lines

    private val _lines: MutableList<ReceiptAdapterRow> = ArrayList()

    fun appendHeader(title: String, subtitle: String? = null, body: String? = null): DisplayReceiptBuilder {
        _lines.add(ReceiptAdapterRow.Header(title, subtitle, body))
        return this
    }

    fun appendRow(first: String, second: String): DisplayReceiptBuilder {
        _lines.add(ReceiptAdapterRow.Row(first, second))
        return this
    }

    /**
     * RowLink takes command before clearCommand, so the argument order here differs from the
     * constructor's. clearCommand may be null.
     */
    fun appendLink(title: String, text: String, clearCommand: String? = null, command: String): DisplayReceiptBuilder {
        _lines.add(ReceiptAdapterRow.RowLink(title, text, command, clearCommand))
        return this
    }

    fun appendSpace(): DisplayReceiptBuilder {
        _lines.add(ReceiptAdapterRow.SpaceDivider)
        return this
    }

    /**
     * Starts with a dotted separator, then adds each position's rows, which end in their own
     * separator. With an empty list only the leading separator is added, and a following
     * appendTotal removes it.
     */
    fun appendPositions(context: Context, positions: List<Position>): DisplayReceiptBuilder {
        _lines.add(ReceiptAdapterRow.DotSepator)
        for (position in positions) {
            _lines.addAll(buildRow(position, context))
        }
        return this
    }


    fun appendPayments(
            payments: Map<Payment, BigDecimal>,
            changeReceipt: BigDecimal): DisplayReceiptBuilder {
        // сдача: переданное значение плюс сумма всех оплат
        var changeReceipt = changeReceipt
        // Each payment adds a row with its title and formatted value and is added to the running
        // sum. For example, passing -1000 with payments of 600 and 500 gives 100, so a change row
        // of 100 appears; a sum of zero or less adds no change row. A NullPointerException ends
        // the loop, and the rows already added stay.
        try {
            for (payment in payments.keys) {
                changeReceipt = changeReceipt.add(payment.value)
                _lines.add(ReceiptAdapterRow.Row(
                        payment.getTitle(),
                        FormatHelper.FORMAT_PRICE.format(payment.value)))
            }
            if (BigDecimal.ZERO.compareTo(changeReceipt) < 0) {
                _lines.add(ReceiptAdapterRow.Row("Сдача", FormatHelper.FORMAT_PRICE.format(changeReceipt)))
            }
        } catch (e: NullPointerException) {
        }
        return this
    }

    fun appendTotal(total: BigDecimal): DisplayReceiptBuilder {
        // Removes the separator left by the last position, so the divider takes its place instead
        // of following it.
        deleteSeparatorIfLast()
        _lines.add(ReceiptAdapterRow.Divider)
        _lines.add(ReceiptAdapterRow.Total(total.formatCurrencySymbol()))

        // Adds an empty row after the total line.
        _lines.add(ReceiptAdapterRow.Row("", ""))
        return this
    }

    /**
     * Shows the total before discounts, the discount and the final total between two dividers. All
     * three are formatted as passed in and are not computed from one another.
     */
    fun appendTotal(
            receiptTotalWithoutDiscounts: BigDecimal,
            receiptDiscount: BigDecimal,
            receiptTotal: BigDecimal): DisplayReceiptBuilder {
        deleteSeparatorIfLast()
        _lines.add(ReceiptAdapterRow.Divider)
        _lines.add(ReceiptAdapterRow.Row("Общая стоимость", FormatHelper.FORMAT_PRICE.format(receiptTotalWithoutDiscounts)))
        _lines.add(ReceiptAdapterRow.Row("Скидка", FormatHelper.FORMAT_PRICE.format(receiptDiscount)))
        _lines.add(ReceiptAdapterRow.Row("Итог", FormatHelper.FORMAT_PRICE.format(receiptTotal)))
        _lines.add(ReceiptAdapterRow.Divider)
        return this
    }

    /**
     * Nothing is added for a null purchaser. The document number row is added only when that
     * number is non-null.
     */
    fun appendPurchaser(purchaser: Purchaser?): DisplayReceiptBuilder {
        if (purchaser != null) {
            _lines.add(ReceiptAdapterRow.Row("Покупатель", ""))
            _lines.add(ReceiptAdapterRow.Row(purchaser.name, ""))
            if (purchaser.documentNumber != null) {
                _lines.add(ReceiptAdapterRow.Row("номер документа", purchaser.documentNumber!!))
            }
        }
        return this
    }


    /**
     * Removes at most one trailing dotted separator and leaves an empty list unchanged.
     */
    private fun deleteSeparatorIfLast() {
        if (_lines.lastOrNull() is ReceiptAdapterRow.DotSepator) {
            _lines.removeLast()
        }
    }

    private fun buildRow(
            position: Position,
            context: Context): ArrayList<ReceiptAdapterRow> {
        // A null quantity is shown as zero.
        return buildPosition(
                context,
                position.name,
                position.price,
                position.quantity ?: BigDecimal.ZERO,
                position.discountPositionSum,
                position.totalWithoutDocumentDiscount,
                position.taxNumber,
                position.settlementMethod,
                position.agentRequisites)
    }

    private fun buildPosition(
            context: Context,
            namePosition: String,
            pricePosition: BigDecimal,
            quantityPosition: BigDecimal,
            discountPositionSum: BigDecimal,
            total: BigDecimal,
            tax: TaxNumber?,
            settlementMethod: SettlementMethod?,
            agentRequisites: AgentRequisites?): ArrayList<ReceiptAdapterRow> {
        val result = ArrayList<ReceiptAdapterRow>()
        result.add(ReceiptAdapterRow.PositionRow(
                namePosition,
                pricePosition,
                quantityPosition,
                discountPositionSum,
                total))

        // The tax row appears only when both the tax and its name for the given context are
        // non-null.
        tax?.getName(context)?.let {
            result.add(ReceiptAdapterRow.Row(it, ""))
        }
        settlementMethod?.let {
            result.add(ReceiptAdapterRow.Row(it.getTitle(), ""))
        }
        // Uses compareTo rather than equals, so a zero with any scale, such as 0.00, counts as no
        // discount and adds no row.
        if (discountPositionSum.compareTo(BigDecimal.ZERO) != 0) {
            result.add(ReceiptAdapterRow.Row("Скидкa", FormatHelper.FORMAT_PRICE.format(discountPositionSum)))
        }

        agentRequisites?.let {
            result.add(ReceiptAdapterRow.Row("Агентские реквизиты", "", true))

            // Agent details are added only when the agent's type has a title. Inside that, the
            // short name, INN and KPP are each skipped if null, and without a type title none of
            // them appear.
            agentRequisites.agent?.let { agent ->
                agent.type?.getTitle()?.let { title ->
                    result.add(ReceiptAdapterRow.Row("Тип (признак) агента", title.lowercase(Locale.ROOT)))
                    agent.shortName?.let {
                        result.add(ReceiptAdapterRow.Row(it, ""))
                    }
                    agent.inn?.let {
                        result.add(ReceiptAdapterRow.Row("инн", it))
                    }
                    agent.kpp?.let {
                        result.add(ReceiptAdapterRow.Row("кпп", it))
                    }
                }
            }
            // The principal's short name and INN rows are added whenever agent requisites exist;
            // the KPP row only when it is non-null.
            val principal = agentRequisites.principal
            result.add(ReceiptAdapterRow.Row("поставщик", principal.shortName))
            result.add(ReceiptAdapterRow.Row("инн", principal.inn))
            principal.kpp?.let {
                result.add(ReceiptAdapterRow.Row("кпп", it))
            }
        }
        // Every position ends with this separator, which deleteSeparatorIfLast relies on.
        result.add(ReceiptAdapterRow.DotSepator)

        return result
    }
}
