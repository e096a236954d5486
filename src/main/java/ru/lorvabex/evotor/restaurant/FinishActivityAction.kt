/*
 * Lets code that expects a no-argument callback close the activity.
 */
package ru.lorvabex.evotor.restaurant

/**
 * Завершить [OrderEditActivity]
 */
internal class FinishActivityAction(
	private val activity: OrderEditActivity
) : () -> Unit {
	override fun invoke() {
		activity.finish()
	}
}
