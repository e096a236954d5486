// Stand-in for the Evotor SDK, written for this build: money arithmetic rounded to kopecks.
package ru.evotor.framework.calculator

import java.math.BigDecimal
import java.math.RoundingMode

object MoneyCalculator {
    private const val SCALE = 2

    @JvmStatic
    fun multiply(value: BigDecimal, multiplier: BigDecimal): BigDecimal = value.multiply(multiplier).setScale(SCALE, RoundingMode.HALF_UP)

    @JvmStatic
    fun divide(value: BigDecimal, divisor: BigDecimal): BigDecimal = value.divide(divisor, SCALE, RoundingMode.HALF_UP)

}
