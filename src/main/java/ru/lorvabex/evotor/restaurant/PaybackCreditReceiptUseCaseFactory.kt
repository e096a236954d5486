/*
 * A factory callback that creates a new PaybackCreditReceiptUsecase each time it is invoked,
 * sharing no state between calls.
 */
package ru.lorvabex.evotor.restaurant

import ru.lorvabex.evotor.restaurant.usecase.PaybackCreditReceiptUsecase

internal object PaybackCreditReceiptUseCaseFactory : () -> PaybackCreditReceiptUsecase {
	override fun invoke() = PaybackCreditReceiptUsecase()
}
