@file:JvmName("MathHelperKt")

package ru.lorvabex.helpers

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Compares by value, so 0.00 is zero too (equals would also compare the scale).
 */
val BigDecimal.isZero: Boolean
    get() = signum() == 0

/**
 * Money in whole cents, rounded half up: 12.345 gives 1235.
 */
fun BigDecimal.toCents(): Long = movePointRight(2).setScale(0, RoundingMode.HALF_UP).toLong()

/**
 * The reverse of toCents: 12345 gives 123.45.
 */
fun BigDecimal.fromCents(): BigDecimal = movePointLeft(2)

/**
 * An empty iterable gives BigDecimal.ZERO, with scale 0.
 */
fun sum(values: Iterable<BigDecimal>): BigDecimal = values.fold(BigDecimal.ZERO, BigDecimal::add)

/**
 * Splits this amount over items in proportion to their weights, in cents. Each share is taken
 * from what is left, so the rounding remainder goes to the later items and the shares add up to
 * exactly this amount. Items with no weight left to share get zero.
 */
fun <T, K> BigDecimal.divideProportionally(
    items: Collection<T>,
    key: (T) -> K,
    weight: (T) -> BigDecimal
): Map<K, BigDecimal> {
    // Keeps the iteration order of items.
    val result = LinkedHashMap<K, BigDecimal>()
    var restAmount = this
    var restWeight = sum(items.map(weight))
    for (item in items) {
        val w = weight(item)
        // 10.00 over weights 1, 1, 1: 3.33; then 6.67 / 2 = 3.335, rounded to 3.34; then 3.33.
        // Together 10.00.
        val share = if (restWeight.signum() == 0) BigDecimal.ZERO.setScale(2)
        else restAmount.multiply(w).divide(restWeight, 2, RoundingMode.HALF_UP)
        result[key(item)] = share
        restAmount = restAmount.subtract(share)
        // Both running totals shrink together, so the last weighted item takes exactly what is
        // left.
        restWeight = restWeight.subtract(w)
    }
    return result
}
