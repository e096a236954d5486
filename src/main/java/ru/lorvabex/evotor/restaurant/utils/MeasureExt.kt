/*
 * Builds Measure values whose code is taken from ReceiptsHelper.measureNameToCode for the given
 * name. UNIT and FREE_PRICE create a new instance on every access.
 */
package ru.lorvabex.evotor.restaurant.utils

import ru.evotor.framework.receipt.Measure
import ru.lorvabex.evotorhelpers.ReceiptsHelper

fun Measure.Companion.new_(name: String, precision: Int): Measure {
    return Measure(name, precision, ReceiptsHelper.measureNameToCode(name))
}

val Measure.Companion.UNIT get() = Measure("шт", 0, ReceiptsHelper.measureNameToCode("шт"))

val Measure.Companion.FREE_PRICE get() = Measure("", 3, ReceiptsHelper.measureNameToCode(""))
