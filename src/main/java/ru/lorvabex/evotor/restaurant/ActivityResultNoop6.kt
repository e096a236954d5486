package ru.lorvabex.evotor.restaurant

/**
 * Callback that intentionally does nothing for this activity result.
 */
internal object ActivityResultNoop6 : () -> Unit {
	override fun invoke() {

	}

}
