package ru.lorvabex.helpers

import java.math.BigDecimal

/**
 * HUNDRED has scale 0, so equals matches 100 but not 100.00; compare with compareTo.
 */
object Constants {
    /** 100, for percents and cents. */
    @JvmField val HUNDRED: BigDecimal = BigDecimal(100)
}
