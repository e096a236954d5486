/*
 * Divides by 1024 × 1024 as a Double, keeping the fraction. For example, 1,572,864 bytes gives
 * 1.5.
 */
package ru.lorvabex.evotor.restaurant.helpers

fun Long.bytesToMegabytes(): Double =
    this / (1024.0 * 1024.0)
