// Stand-in for the Evotor SDK, written for this build: receives the barcodes the terminal's scanner reads.
package ru.evotor.integrations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

abstract class BarcodeBroadcastReceiver : BroadcastReceiver() {

    abstract fun onBarcodeReceived(barcode: String, context: Context?)

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != ACTION_BARCODE_RECEIVED) return
        intent.getStringExtra(EXTRA_SCANNED_CODE)?.let { onBarcodeReceived(it, context) }
    }

    companion object {
        const val ACTION_BARCODE_RECEIVED = "ru.evotor.devices.ACTION_BARCODE_RECEIVED"
        const val EXTRA_SCANNED_CODE = "ScannedCode"

        @JvmField
        val BARCODE_INTENT_FILTER = IntentFilter(ACTION_BARCODE_RECEIVED)
    }
}
