// Stand-in for the Evotor SDK, written for this build: the application (or the terminal itself) that carries out a payment.
package ru.evotor.framework.component

import android.content.pm.PackageManager
import android.content.Intent
import ru.evotor.framework.payment.PaymentSystem
import ru.evotor.framework.payment.PaymentType

data class PaymentPerformer(
    val paymentSystem: PaymentSystem?,
    val packageName: String?,
    val componentName: String?,
    val appUuid: String?,
    val appName: String?
)

object PaymentPerformerApi {
    const val ACTION_PAYMENT_SYSTEM = "evo.v2.receipt.payment.PAYMENT_SYSTEM"

    /**
     * The terminal's own cash and card performers, then every installed service that answers
     * ACTION_PAYMENT_SYSTEM (its label names the payment system).
     */
    @JvmStatic
    fun getAllPaymentPerformers(packageManager: PackageManager): List<PaymentPerformer> {
        val own = listOf(
            PaymentPerformer(PaymentSystem(PaymentType.CASH, "Наличные", "ru.evotor.paymentSystem.cash.base"), null, null, null, PaymentType.CASH.name),
            PaymentPerformer(PaymentSystem(PaymentType.ELECTRON, "Банковская карта", "ru.evotor.paymentSystem.cashless.base"), null, null, null, PaymentType.ELECTRON.name)
        )
        val installed = packageManager.queryIntentServices(Intent(ACTION_PAYMENT_SYSTEM), PackageManager.GET_META_DATA).map {
            val info = it.serviceInfo
            val label = info.loadLabel(packageManager).toString()
            PaymentPerformer(PaymentSystem(PaymentType.ELECTRON, label, info.packageName + "." + info.name), info.packageName, info.name,
                info.metaData?.getString("app_uuid"), label)
        }
        return own + installed
    }
}
