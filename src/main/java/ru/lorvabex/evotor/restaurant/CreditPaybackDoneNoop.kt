/*
 * A singleton callback that takes no arguments and does nothing when invoked.
 */
package ru.lorvabex.evotor.restaurant

internal object CreditPaybackDoneNoop : () -> Unit {
	override fun invoke() {

	}

}
