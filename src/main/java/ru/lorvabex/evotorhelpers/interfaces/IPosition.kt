/*
 * Defines a priced position whose discount sum and discounted total are derived from price,
 * priceWithDiscount and quantity through MoneyCalculator.
 */
package ru.lorvabex.evotorhelpers.interfaces

import java.math.BigDecimal
import ru.evotor.framework.calculator.MoneyCalculator
import ru.evotor.framework.inventory.ProductType

interface  IPosition {

    val uuid: String
    var price: BigDecimal
    var priceWithDiscount: BigDecimal
    /**
     * Price 100, priceWithDiscount 90 and quantity 2 give (100 − 90) × 2 = 20.
     */
    val discountSum: BigDecimal
        get() = MoneyCalculator.multiply(price.subtract(priceWithDiscount), quantity)
    var quantity: BigDecimal
    val totalWithDiscounts: BigDecimal
        get() = MoneyCalculator.multiply(priceWithDiscount, quantity)
    val name: String?
    val productType: ProductType?
    val productUuid: String?
    val measurePrecision: Int // точность для округления, те. 0 = 1, 1 = 1.1, 3 = 1.111
    val subPositions: List<IPosition>?
    var mark: String?
}
