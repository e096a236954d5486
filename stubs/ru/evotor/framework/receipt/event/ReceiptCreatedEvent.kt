// Stand-in for the Evotor SDK, written for this build: the event of a receipt opened by a command (read back from the command's result).
package ru.evotor.framework.receipt.event

import android.os.Bundle

class ReceiptCreatedEvent(val receiptUuid: String) {
    fun toBundle() = Bundle().apply { putString(KEY_RECEIPT_UUID, receiptUuid) }

    companion object {
        const val KEY_RECEIPT_UUID = "receiptUuid"

        @JvmStatic
        fun from(bundle: Bundle?): ReceiptCreatedEvent? = bundle?.getString(KEY_RECEIPT_UUID)?.let { ReceiptCreatedEvent(it) }
    }
}
