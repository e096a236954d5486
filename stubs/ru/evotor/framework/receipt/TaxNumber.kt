// Stand-in for the Evotor SDK, written for this build: the VAT rate of a product or position.
package ru.evotor.framework.receipt

import java.math.BigDecimal

/** value: the rate, in percent. */
enum class TaxNumber(val value: BigDecimal) {
    VAT_18(BigDecimal(18)), VAT_10(BigDecimal(10)), VAT_18_118(BigDecimal(18)), VAT_10_110(BigDecimal(10)),
    VAT_0(BigDecimal.ZERO), NO_VAT(BigDecimal.ZERO), VAT_5(BigDecimal(5)), VAT_7(BigDecimal(7)),
    VAT_5_105(BigDecimal(5)), VAT_7_107(BigDecimal(7)), VAT_22(BigDecimal(22)), VAT_22_122(BigDecimal(22))
}
