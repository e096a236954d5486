/*
 * Formats an amount as a ruble price: 12.50 becomes 12,5 ₽.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import java.math.BigDecimal

fun BigDecimal.formatVoicePrice(): String {
    return stripTrailingZeros()
        .toPlainString()
        .replace('.', ',') + " ₽"
}
