/*
 * Checks the receipt extension functions and ReceiptsHelper against the receipt SellReceipt stores
 * in TerminalStore and ReceiptApi reads back. Coffee 2 x 150.00 and a bun at 90.00 give 390.00,
 * and a 39.00 document discount gives 351.00. tearDown resets TerminalStore after each test, so
 * each test stores its receipt again.
 */
package ru.lorvabex.evotorhelpers

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.ExtraKey
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.receipt.TaxationSystem
import ru.evotor.framework.receipt.ReceiptApi
import ru.lorvabex.evotorhelpers.extras.SectionExtraKey
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import java.math.BigDecimal

/** Sums, discounts, payments and taxes of a receipt read back from the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReceiptRulesTest {
    /**
     * A getter that returns the Robolectric application, used to read receipts and tax names.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TerminalStore.reset()

    private fun bd(v: String) = BigDecimal(v)

    @Test
    fun sumsDiscountsAndPayments() {
        SellReceipt.put()
        val receipt = ReceiptApi.getReceipt(app, "receipt-1")!!

        // Position prices after their own discounts, 300.00 + 90.00, before the document discount.
        assertEquals(bd("390.00"), receipt.getTotalWithoutDocumentDiscount())
        // List prices only: 2 x 150.00 + 100.00.
        assertEquals(bd("400.00"), receipt.positions.getTotalWithoutDiscounts())
        assertEquals(bd("351.00"), receipt.getTotal())
        // 49.00 is the bun's 10.00 plus the 39.00 document discount, and 49 / 400 gives the 12.25
        // % checked below.
        assertEquals(bd("49.00"), receipt.getDiscountTotalSum())
        // Relative to the sum before the document discount: 39 / 390 = 10 %.
        assertEquals(bd("10.00"), receipt.getReceiptDiscountPercents())
        assertEquals(bd("12.25"), receipt.getDiscountTotalPercents())
        // Paid 400 with 49 change: 351 paid in cash, and the total from the payments agrees.
        assertEquals(bd("351.00"), receipt.getPaymentsTotal())
        assertEquals(mapOf(PaymentType.CASH to bd("351.00")), receipt.getPaymentsWithChanges())
        // compareTo ignores scale, whereas BigDecimal equality would fail on 351.00 against 351 or
        // 351.0.
        assertEquals(0, bd("351.00").compareTo(ReceiptsHelper.getTotalWithDiscount(receipt)))
        assertTrue(receipt.isPaid())
        // With paid = null the receipt has no payments at all, so it is not paid.
        assertFalse(SellReceipt.put("receipt-2", paid = null).isPaid())
    }

    @Test
    fun documentDiscountIsSpreadOverPositionsByTheirTotals() {
        val receipt = SellReceipt.put()
        // Here the positions and the document discount are passed in separately; below, the same
        // spread is read from the receipt.
        val spread = ReceiptsHelper.positionsWithDocumentDiscount(receipt.positions, receipt.discount)
        // 39.00 of 390.00: 30.00 on the coffee (300.00), 9.00 on the bun (90.00).
        assertEquals(listOf(bd("135.00"), bd("81.00")), spread.map { it.priceWithDiscountPosition })
        assertEquals(bd("351.00"), spread.getTotal())
        // The same from the receipt's own discounts per position.
        assertEquals(listOf(bd("135.00"), bd("81.00")), receipt.getPositionsWithDocumentDiscount().map { it.priceWithDiscountPosition })
    }

    @Test
    fun twoCashPaymentsAreSplitWholeOverTheTaxationSystems() {
        // Each position carries an extra key whose JSON holds a section with its taxation system,
        // and the documents are grouped by that system.
        fun item(name: String, price: String, system: TaxationSystem) =
            Position.Builder.newInstance("pos-$name", "product-$name", name, Measure("шт", 0, 0), BigDecimal(price), BigDecimal.ONE)
                .setExtraKeys(setOf(ExtraKey(Serializer.GSON.toJson(SectionExtraKey(SectionExtraKey.Section("section-$name", name, system))), null, name)))
                .build()
        // Bar 100.00 is under COMMON and kitchen 300.00 under PATENT; the two cash payments of
        // 150.00 and 250.00 match neither sum.
        val documents = ReceiptsHelper.generatePrintReceiptsGroupedByTaxationSystem(
            listOf(item("Бар", "100.00", TaxationSystem.COMMON), item("Кухня", "300.00", TaxationSystem.PATENT)),
            listOf(SellReceipt.cash("150.00"), SellReceipt.cash("250.00")), BigDecimal.ZERO, true, null)
        // 400.00 paid in two cash parts: each document gets its own positions' sum.
        assertEquals(listOf(bd("100.00"), bd("300.00")), documents.map { it.payments.values.reduce(BigDecimal::add).setScale(2) })
    }

    @Test
    fun taxesFollowTheRateAndTheVat20Switch() {
        // Positions come back in the order SellReceipt adds them: coffee, then bun.
        val (coffee, bun) = SellReceipt.put().positions
        // VAT 18 is charged as 20 % from 2019 while the terminal has VAT 20 on: 300 * 20 / 120.
        assertEquals(bd("50.00"), coffee.getTaxValue(app, SellReceipt.date))
        assertEquals("НДС 20%", TaxNumber.VAT_18.getName(app, SellReceipt.date))
        // Calculated on the bun's 90.00 price after its own discount, not on the 81.00 after the
        // document discount: 90 * 10 / 110 = 8.18.
        assertEquals(bd("8.18"), bun.getTaxValue(app, SellReceipt.date))
        // With the switch off, the same VAT 18 is charged at 18 %: 300 * 18 / 118 = 45.76.
        TerminalStore.vat20Active = false
        assertEquals(bd("45.76"), coffee.getTaxValue(app, SellReceipt.date))
        assertEquals("НДС 18%", TaxNumber.VAT_18.getName(app, SellReceipt.date))
        // Without VAT the tax line carries the whole sum (printed as "СУММА без НДС").
        assertEquals(bd("300.00"), coffee.copyWithTax(TaxNumber.NO_VAT).getTaxValue(app, SellReceipt.date))
    }

    /**
     * Copies the position through Position.Builder.copyFrom and changes only its tax number.
     */
    private fun ru.evotor.framework.receipt.Position.copyWithTax(tax: TaxNumber) =
        ru.evotor.framework.receipt.Position.Builder.copyFrom(this).setTaxNumber(tax).build()
}
