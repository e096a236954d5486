// Stand-in for the Evotor SDK, written for this build: intents that open the terminal's own screens.
package ru.evotor.framework.navigation

import android.content.Context
import android.content.Intent

object NavigationApi {
    const val ACTION_SELL_RECEIPT_PAYMENT = "evotor.intent.action.payment.SELL"
    const val ACTION_PAYBACK_RECEIPT_PAYMENT = "evotor.intent.action.payment.PAYBACK"

    /** The payment screen of the open sell receipt. */
    @JvmStatic
    fun createIntentForSellReceiptPayment(context: Context): Intent = Intent(ACTION_SELL_RECEIPT_PAYMENT)

    @JvmStatic
    fun createIntentForPaybackReceiptPayment(context: Context): Intent = Intent(ACTION_PAYBACK_RECEIPT_PAYMENT)
}
