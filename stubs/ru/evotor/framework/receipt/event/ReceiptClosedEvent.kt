// Stand-in for the Evotor SDK, written for this build: the event the terminal broadcasts when a receipt is closed (printed).
package ru.evotor.framework.receipt.event

import android.os.Bundle

class ReceiptClosedEvent(val receiptUuid: String) {
    fun toBundle() = Bundle().apply { putString(KEY_RECEIPT_UUID, receiptUuid) }

    companion object {
        const val KEY_RECEIPT_UUID = "receiptUuid"

        @JvmStatic
        fun from(bundle: Bundle?): ReceiptClosedEvent? = bundle?.getString(KEY_RECEIPT_UUID)?.let { ReceiptClosedEvent(it) }
    }
}
