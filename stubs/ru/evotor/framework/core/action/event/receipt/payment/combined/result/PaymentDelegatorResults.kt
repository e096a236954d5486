// Stand-in for the Evotor SDK, written for this build: the answers of a combined-payment screen (IntegrationAppCompatActivity.setIntegrationResult).
package ru.evotor.framework.core.action.event.receipt.payment.combined.result

import android.os.Bundle
import ru.evotor.framework.core.action.event.receipt.changes.receipt.SetExtra
import ru.evotor.framework.payment.PaymentPurpose

/** An answer a screen gives back to the terminal. */
abstract class IntegrationResult {
    abstract fun toBundle(): Bundle
}

class PaymentDelegatorSelectedEventResult(val paymentPurpose: PaymentPurpose, val extra: SetExtra?) : IntegrationResult() {
    override fun toBundle() = Bundle().apply {
        putString("type", "SELECTED"); putString("paymentPurposeIdentifier", paymentPurpose.identifier)
        putString("paymentSystemId", paymentPurpose.paymentSystemId); putString("total", paymentPurpose.total.toPlainString())
        extra?.let { putBundle("extra", it.toBundle()) }
    }
}

class PaymentDelegatorCanceledAllEventResult(val extra: SetExtra?) : IntegrationResult() {
    override fun toBundle() = Bundle().apply {
        putString("type", "CANCELED_ALL"); extra?.let { putBundle("extra", it.toBundle()) }
    }
}
