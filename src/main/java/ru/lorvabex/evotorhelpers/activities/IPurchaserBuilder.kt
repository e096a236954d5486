/*
 * Declares a single method that returns a framework Purchaser, or null.
 */
package ru.lorvabex.evotorhelpers.activities

import ru.evotor.framework.receipt.Purchaser

interface IPurchaserBuilder {
    fun validateAndComposePurchaser(): Purchaser?
}
