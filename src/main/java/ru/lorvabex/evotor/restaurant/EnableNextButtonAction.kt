/*
 * A callback that turns the Next button in the order actions fragment back on.
 */
package ru.lorvabex.evotor.restaurant

internal class EnableNextButtonAction(
	private val activity: OrderEditActivity
) : () -> Unit {
	override fun invoke() {
		activity.orderActionsFragment.isNextEnabled = true
	}
}
