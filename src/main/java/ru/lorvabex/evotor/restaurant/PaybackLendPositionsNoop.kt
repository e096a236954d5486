package ru.lorvabex.evotor.restaurant

/**
 * Callback that does nothing after lend positions are paid back.
 */
internal object PaybackLendPositionsNoop : () -> Unit {
	override fun invoke() {
		// Ничего не делаем
	}
}
