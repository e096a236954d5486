/*
 * Helpers for the order edit screen. One turns a print position into a wait time in milliseconds.
 * The other sends an external order's new state to the server and reports any failure as a message
 * instead of rethrowing it.
 */
package ru.lorvabex.evotor.restaurant

import java.io.IOException

import ru.lorvabex.evotor.restaurant.data.net.UpdateExternalOrderRequest
import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder
import ru.lorvabex.evotorhelpers.LogHelper

/**
 * The result is 1000 to 5000 ms, in steps of 1000. For 100: 200/70=2, +1=3, giving 3000.
 */
internal fun calcTimeForPrinted(printPosition: Int): Long {
    return ((printPosition * 2 / (50 + 20) + 1).coerceAtLeast(1).coerceAtMost(5) * 1000L)
}

internal suspend fun OrderEditActivity.runExternalOrderStateUpdate(externalUuid: String, state: ExtOrder.State) {
    try {
        ServerAPI.API.updateStateExternalOrder(
            externalUuid,
            UpdateExternalOrderRequest(state, "from terminal")
        )
    } catch (ex: IOException) {
        (ex.localizedMessage
            ?: "Ошибка обновления состояния внешнего заказа").also { message ->
                LogHelper.postDebugMessage(this, message)
            }
    } catch (ex: Exception) {
        (ex.localizedMessage ?: "Ошибка обновления состояния внешнего заказа").also { message ->
            LogHelper.postToastMessage(this, message)
        }
    }
}
