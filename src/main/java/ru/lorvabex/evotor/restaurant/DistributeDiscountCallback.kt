/*
 * Receives the result of saving an order after a discount is distributed. On success it logs the
 * action in the background, replaces the activity's order with the saved one, refreshes the screen
 * and runs the caller's follow-up. On failure it shows a toast, and done closes the progress
 * dialog.
 */
package ru.lorvabex.evotor.restaurant

import org.json.JSONObject

import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.getFullName
import ru.lorvabex.helpers.toDebugString
import ru.lorvabex.helpers.toLocalizedString

internal class DistributeDiscountCallback(
	private val order: Order,
	private val activity: OrderEditActivity,
	private val onSuccess: () -> Unit
) : AbstractProvider.Callback<Order> {
	override fun success(result: Order) {
		// The logged action uses the order passed to the constructor, not the saved result, with
		// an empty JSON payload.
		Action(order, Action.Type.distributeDiscount, getFullName(activity.currentUser), JSONObject()).writeAsync(activity)
		activity.order = result
		activity.orderLoaded(true)
		onSuccess()
	}

	override fun failed(error: Throwable) {
		// Uses the debug string when the localized message is null.
		LogHelper.postToastMessage(activity, "Не удалось сохранить заказ: ${error.toLocalizedString() ?: error.toDebugString()}")
	}

	override fun done() {
		activity.dismissProgressDialog()
	}
}
