/*
 * A factory callback that creates a new PayCreditReceiptUseCase each time it is invoked.
 */
package ru.lorvabex.evotor.restaurant

import ru.lorvabex.evotor.restaurant.usecase.PayCreditReceiptUseCase

internal object PayCreditReceiptUseCaseFactory : () -> PayCreditReceiptUseCase {
	override fun invoke() = PayCreditReceiptUseCase()
}
