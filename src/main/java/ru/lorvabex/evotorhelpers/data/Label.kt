/*
 * Pairs a receipt position with a count, which defaults to one.
 */
package ru.lorvabex.evotorhelpers.data

import ru.evotor.framework.receipt.Position

open class Label(
        val position: Position,
        val count: Int = 1
)
