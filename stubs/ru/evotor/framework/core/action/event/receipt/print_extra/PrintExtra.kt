// Stand-in for the Evotor SDK, written for this build: the terminal's request for extras before it prints a receipt, its processor and the answer.
package ru.evotor.framework.core.action.event.receipt.print_extra

import android.os.Bundle
import ru.evotor.framework.core.action.event.receipt.changes.receipt.print_extra.SetPrintExtra
import ru.evotor.framework.core.action.processor.ActionProcessor

class PrintExtraRequiredEvent(val receiptUuid: String?) {
    fun toBundle() = Bundle().apply { putString(KEY_RECEIPT_UUID, receiptUuid) }

    companion object {
        private const val KEY_RECEIPT_UUID = "receiptUuid"

        @JvmStatic
        fun create(bundle: Bundle?) = PrintExtraRequiredEvent(bundle?.getString(KEY_RECEIPT_UUID))
    }
}

class PrintExtraRequiredEventResult(val extra: List<SetPrintExtra>) {
    /** The answer as the terminal reads it; the printables themselves are kept in the stand-in's memory. */
    fun toBundle() = Bundle().apply {
        putInt(KEY_COUNT, extra.size)
        putString(KEY_ID, ResultStore.put(this@PrintExtraRequiredEventResult))
    }

    companion object {
        private const val KEY_COUNT = "count"
        private const val KEY_ID = "resultId"

        @JvmStatic
        fun from(bundle: Bundle?): PrintExtraRequiredEventResult? = bundle?.getString(KEY_ID)?.let { ResultStore.take(it) }
    }

    private object ResultStore {
        private val results = HashMap<String, PrintExtraRequiredEventResult>()
        @Synchronized fun put(r: PrintExtraRequiredEventResult) = java.util.UUID.randomUUID().toString().also { results[it] = r }
        @Synchronized fun take(id: String) = results.remove(id)
    }
}

abstract class PrintExtraRequiredEventProcessor : ActionProcessor() {

    abstract fun call(actionKey: String, event: PrintExtraRequiredEvent, callback: Callback)

    override fun process(action: String, bundle: Bundle?, callback: Callback) =
        call(action, PrintExtraRequiredEvent.create(bundle), callback)
}
