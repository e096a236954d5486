/*
 * Receives the result of saving an order from the edit screen, and what it does depends on whether
 * this is the Play version. In the Play version the screen either closes or reloads the saved
 * order after a delay. Otherwise it writes the discount changes and shows the saved order on the
 * same screen. On failure it shows a toast and a debug report, and done closes the progress
 * dialog.
 */
package ru.lorvabex.evotor.restaurant

import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import androidx.lifecycle.lifecycleScope

import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.helpers.toDebugString
import ru.lorvabex.helpers.toLocalizedString

internal class SaveOrderCallback(
	private val finishActivity: Boolean?,
	private val activity: OrderEditActivity,
	private val onSuccess: () -> Unit,
	private val order: Order
) : AbstractProvider.Callback<Order> {
	override fun success(result: Order) {
		// A null finishActivity closes the screen just as true does, so only an explicit false
		// keeps it open.
		if (SettingsHelper.isPlayVersion() && finishActivity != false) {
			activity.finish()
		} else if (SettingsHelper.isPlayVersion()) {
			// Shows the loading overlay and turns Next off; only the completion callback of
			// loadOrder turns it back on.
			activity.findViewById<View>(R.id.layoutLoading).visibility = View.VISIBLE
			activity.orderActionsFragment.isNextEnabled = false

			activity.lifecycleScope.launch(Dispatchers.Main) {
				// The delay depends on the position count of the order given to the constructor,
				// but the reload uses the uuid of the saved result. The coroutine runs in
				// lifecycleScope, so it is cancelled if the activity is destroyed first.
				delay(calcTimeForPrinted(order.positions.size))
				activity.loadOrder(result.uuid) {
					activity.orderActionsFragment.isNextEnabled = true
				}
			}
		} else {
			// The discount changes are read from the fragment before orderLoaded refreshes the
			// screen.
			activity.writeDiscountChanges(activity.orderPositionsFragment.discountChanges())
			activity.order = result
			activity.orderLoaded(true)
			onSuccess()
		}
	}

	override fun failed(error: Throwable) {
		LogHelper.postToastMessage(activity, "Не удалось сохранить заказ: ${error.toLocalizedString() ?: error.toDebugString()}")
		LogHelper.showDebugException(activity, error)
	}

	override fun done() {
		activity.dismissProgressDialog()
	}
}
