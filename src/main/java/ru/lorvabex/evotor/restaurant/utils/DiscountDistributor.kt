/*
 * Spreads an order-level discount over the order's positions by lowering each position's per-unit
 * discounted price, then adjusts one position so the order total equals the total the discount
 * implies. distributeDiscount works out the discount amount and the expected total, then calls
 * applyDiscountToPositions and correctTotalWithDiscount in that order.
 */
package ru.lorvabex.evotor.restaurant.utils

import java.math.BigDecimal
import ru.evotor.framework.calculator.MoneyCalculator
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.helpers.divideProportionally
import ru.lorvabex.helpers.isZero

/**
 * Распределяет скидка документа по позициям
 */
object DiscountDistributor {
    /**
     * Распределяет скидка документа по позициям
     */
    fun distributeDiscount(order: Order) {
        if (order.positions.isEmpty() || order.discount == null) return
        val totalWithoutDiscount = order.totalWithoutDocumentDiscount
        val discountAmount = order.discount!!.calculate(totalWithoutDiscount) ?: return
        // Captured before any price changes, because the correction later compares the recomputed
        // total against it: a total of 100 with a discount of 10 expects 90.
        val expectedTotal = totalWithoutDiscount.subtract(discountAmount)
        applyDiscountToPositions(order, discountAmount)
        correctTotalWithDiscount(order, expectedTotal)
    }

    private fun correctTotalWithDiscount(order: Order, expectedTotal: BigDecimal) {
        val totalPriceWithDiscountForCorrection = order.totalWithoutDocumentDiscount.subtract(expectedTotal)
        if (totalPriceWithDiscountForCorrection.isZero) return
        // A quantity-one position is preferred because changing its unit price shifts the order
        // total by exactly the leftover difference.
        val p1 = order.positions.find { it.quantity.compareTo(BigDecimal.ONE) == 0 }
        if (p1 != null) {
            p1.productPriceWithDiscount = p1.productPriceWithDiscount.subtract(totalPriceWithDiscountForCorrection)
        } else {
            val positions = order.positions.toMutableList()
            // Otherwise one unit is split off a larger position into a copy that carries the
            // correction, e.g. quantity 3 becomes 2 plus 1. If no position qualifies, the
            // difference stays.
            val p = positions.find { it.quantity > BigDecimal.ONE }
            if (p != null) {
                val newQuantity = p.quantity.subtract(BigDecimal.ONE)
                val p2 = OrderPosition(p)
                p2.quantity = BigDecimal.ONE
                p2.productPriceWithDiscount = p2.productPriceWithDiscount.subtract(totalPriceWithDiscountForCorrection)
                p.quantity = newQuantity
                positions.add(p2)
                order.setPositions(positions)
            }
        }
    }

    private fun applyDiscountToPositions(order: Order, discount: BigDecimal) {
        // Zero-quantity positions are left out so the later division never divides by zero. Each
        // share is weighted by the position's total and keyed by uuid.
        val items = discount.divideProportionally(order.positions.filterNot { it.quantity.isZero }, { it.uuid }) { it.totalWithoutDocumentDiscount }
        order.positions.forEach {
            val i = items[it.uuid]
            if (i != null) {
                // The position's share divided by its quantity gives the per-unit reduction: a
                // share of 6 over quantity 3 takes 2 off each unit.
                val discountForItem = MoneyCalculator.divide(i, it.quantity)
                it.productPriceWithDiscount = it.productPriceWithDiscount.subtract(discountForItem)
            }
        }
        // The discount is cleared so a repeated call returns early instead of applying it twice.
        order.discount = null
    }
}
