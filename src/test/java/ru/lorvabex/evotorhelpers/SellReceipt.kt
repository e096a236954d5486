/*
 * Builds the receipt the receipt tests share and stores it in TerminalStore, where ReceiptApi and
 * the activities read it back. put returns the stored receipt, whose one print document holds both
 * positions, the payment, the change and the per-position share of the document discount. Its
 * parameters let a test use another uuid, pay a different amount or leave the receipt unpaid. cash
 * builds a cash payment on its own, and ReceiptRulesTest also uses it as a payment list.
 */
package ru.lorvabex.evotorhelpers

import ru.evotor.framework.TerminalStore
import ru.evotor.framework.component.PaymentPerformer
import ru.evotor.framework.payment.PaymentSystem
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Payment
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.PrintGroup
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.receipt.TaxationSystem
import java.math.BigDecimal
import java.util.Date
import java.util.GregorianCalendar

/**
 * A sell receipt as the terminal keeps it: coffee 2 x 150.00 (VAT 18/20), a bun 100.00 sold at 90.00 (VAT 10),
 * a 10 % document discount (39.00), paid 400.00 in cash with 49.00 change; [paid] = null leaves it unpaid.
 */
object SellReceipt {
    /**
     * GregorianCalendar counts months from 0, so 2 is March; the tax tests pass this date in.
     */
    val date: Date = GregorianCalendar(2024, 2, 1, 12, 30).time
    private val measure = Measure("шт", 0, 0)

    /**
     * The payment uuid is built from the amount, so two cash payments with the same value share a
     * uuid.
     */
    fun cash(value: String) = Payment("pay-$value", BigDecimal(value), null,
        PaymentPerformer(PaymentSystem(PaymentType.CASH, "Наличные", "cash"), null, null, null, "Наличные"), null, null, null)

    /**
     * paid = null leaves both the payments and the change maps empty; change must parse as a
     * BigDecimal whenever paid is given.
     */
    fun put(uuid: String = "receipt-1", paid: String? = "400.00", change: String = "49.00"): Receipt {
        val coffee = Position.Builder.newInstance("pos-coffee", "product-coffee", "Кофе", measure, BigDecimal("150.00"), BigDecimal(2))
            .setTaxNumber(TaxNumber.VAT_18).build()
        val bun = Position.Builder.newInstance("pos-bun", "product-bun", "Булка", measure, BigDecimal("100.00"), BigDecimal.ONE)
            .setPriceWithDiscountPosition(BigDecimal("90.00")).setTaxNumber(TaxNumber.VAT_10).build()
        val payment = paid?.let { cash(it) }
        val group = PrintGroup("group-1", PrintGroup.Type.CASH_RECEIPT, "ООО Ромашка", "7707083893", "Москва, ул. Ленина, 1",
            TaxationSystem.COMMON, true, null, null)
        // The last map holds the document discount per position uuid: 30.00 + 9.00 = 39.00.
        val document = Receipt.PrintReceipt(group, listOf(coffee, bun),
            payment?.let { mapOf(it to it.value) } ?: emptyMap(), payment?.let { mapOf(it to BigDecimal(change)) } ?: emptyMap(),
            mapOf("pos-coffee" to BigDecimal("30.00"), "pos-bun" to BigDecimal("9.00")))
        val receipt = Receipt(Receipt.Header(uuid, null, "17", Receipt.Type.SELL, date, null, null, null, 5), listOf(document))
        // Stored before being returned, so a test can use either the returned object or the copy
        // read back by uuid.
        TerminalStore.putReceipt(receipt)
        return receipt
    }
}
