package ru.lorvabex.evotor.restaurant

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Камера для сканирования марки (zxing); название товара из EXTRA_TITLE показывается подсказкой.
 */
class ScanMarkAndroidActivity : CaptureActivity() {

    /**
     * The hint is applied after the base layout is built. Without EXTRA_TITLE the scanner keeps
     * its default status text.
     */
    override fun initializeContent(): DecoratedBarcodeView {
        return super.initializeContent().apply {
            intent.getStringExtra(EXTRA_TITLE)?.let { setStatusText(it) }
        }
    }

    companion object {
        const val EXTRA_TITLE = "EXTRA_TITLE"
    }
}
