/*
 * Checks DiscountDistributor.distributeDiscount, which turns an order-level percent or fixed
 * discount into lowered per-unit prices on the positions. order builds an order from price and
 * quantity pairs, and lines renders each position as quantity×price so the split can be compared
 * as text. The fixed-discount cases check that rounding leftovers are moved onto a single unit, so
 * the total drops by exactly the discount.
 */
package ru.lorvabex.evotor.restaurant.utils

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition

/** The order discount spread over the positions' prices, as OrderEditActivity distributes it. */
class DiscountDistributorTest {

    /**
     * Each position starts with its discounted price equal to its list price, so any difference
     * afterwards comes only from the distribution.
     */
    private fun order(discount: Order.Discount, vararg lines: Pair<String, Int>) = Order().apply {
        setPositions(lines.map { (price, quantity) ->
            OrderPosition().apply {
                productPrice = BigDecimal(price); productPriceWithDiscount = BigDecimal(price); this.quantity = BigDecimal(quantity)
            }
        })
        this.discount = discount
    }

    /**
     * toInt drops any fractional part of the quantity, so this form is used only with whole
     * quantities; setScale(2) shows prices to the kopeck.
     */
    private fun Order.lines() = positions.map { "${it.quantity.toInt()}×${it.productPriceWithDiscount.setScale(2)}" }

    @Test
    fun aPercentDiscountTakesTheSameShareOfEveryLine() {
        val order = order(Order.Discount.PercentDiscount(BigDecimal(10)), "100.00" to 3, "100.00" to 1)
        DiscountDistributor.distributeDiscount(order)
        assertEquals(listOf("3×90.00", "1×90.00"), order.lines())
        // Afterwards the order keeps no discount of its own; the discount now lives only in the
        // lowered prices.
        assertNull(order.discount)
    }

    @Test
    fun theRoundingRestGoesToOneUnitSplitOffItsLine() {
        val order = order(Order.Discount.FixedDiscount(BigDecimal("1.00")), "10.00" to 3)
        DiscountDistributor.distributeDiscount(order)
        // 30.00 less 1.00 is 29.00, and 29.00 / 3 is 9.666…: two units at 9.67 (19.34) plus one
        // unit split off at 9.66 gives exactly 29.00.
        assertEquals(listOf("2×9.67", "1×9.66"), order.lines())
        assertEquals(BigDecimal("29.00"), order.totalWithoutDocumentDiscount.setScale(2))
    }

    @Test
    fun theRoundingRestGoesToAOneUnitLineWeighedToThreeDecimals() {
        val order = Order().apply {
            // Line sums are 0.333×10.00 = 3.33, 0.700×123.45 = 86.415 and 1.000×10.00 = 10.00; the
            // leftover can only go on whole units, and the last line is the only one with a
            // quantity of 1.
            setPositions(listOf("0.333" to "10.00", "0.700" to "123.45", "1.000" to "10.00").map { (weight, price) ->
                OrderPosition().apply { productPrice = BigDecimal(price); productPriceWithDiscount = BigDecimal(price); quantity = BigDecimal(weight) }
            })
            discount = Order.Discount.FixedDiscount(BigDecimal("0.10"))
        }
        DiscountDistributor.distributeDiscount(order)
        // 99.75 less 0.10, to the kopeck.
        assertEquals(BigDecimal("99.65"), order.totalWithoutDocumentDiscount.setScale(2))
    }
}
