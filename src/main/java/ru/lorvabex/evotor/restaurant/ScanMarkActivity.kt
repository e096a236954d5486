/*
 * Collects a marking code for one product and returns it to the caller as an activity result. The
 * caller builds the launch Intent with start, which stores the product as JSON and an optional
 * barcode. The mark then comes from typed text, the Evotor barcode broadcast or, in the Play
 * version, a camera Data Matrix scan. Each path ends in applyResult, which puts the product and
 * barcode next to the mark so getResult can rebuild a Result.
 */
package ru.lorvabex.evotor.restaurant

import android.content.Context
import android.hardware.Camera
import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.google.zxing.integration.android.IntentIntegrator

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.integrations.BarcodeBroadcastReceiver
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.helpers.LogHelper

/**
 * Сканер для чтения маркировки товаров
 *
 */
class ScanMarkActivity : AppCompatActivity() {

    /**
     * Kept only in memory and not saved in the bundle. Within one instance it stops onCreate from
     * launching the camera twice.
     */
    private var isAlreadyStartScan = false

    /**
     * The product is decoded back from the JSON passed through the Intents. The barcode may be
     * null.
     */
    class Result(val mark: String, val product: ProductItem.Product, val barcode: String?)

    companion object {
        private const val EXTRA_PRODUCT_ITEM = "EXTRA_PRODUCT_ITEM"
        private const val EXTRA_BARCODE_PRODUCT = "EXTRA_BARCODE_PRODUCT"
        private const val EXTRA_MARK = "EXTRA_MARK_ITEMS"

        /**
         * Only builds the Intent; the caller must launch it for a result. The product travels as
         * Gson JSON.
         */
        fun start(context: Context, product: ProductItem.Product, barcode: String?): android.content.Intent {
            return android.content.Intent(context, ScanMarkActivity::class.java).apply {
                putExtra(EXTRA_PRODUCT_ITEM, ServerAPI.GSON.toJson(product))
                putExtra(EXTRA_BARCODE_PRODUCT, barcode)
            }
        }

        /**
         * Gson returns null for a missing extra, which becomes a RuntimeException here.
         */
        fun getProduct(intent: android.content.Intent): ProductItem.Product {
            return ServerAPI.GSON.fromJson<ProductItem.Product>(
                intent.getStringExtra(EXTRA_PRODUCT_ITEM),
                ProductItemTypeToken().type
            ) ?: throw RuntimeException("Отсутствует ProductItem в ${intent.extras}")
        }

        /**
         * Reads an Intent made by applyResult and throws if the mark or the product is missing.
         */
        fun getResult(intent: android.content.Intent): Result {
            return intent.getStringExtra(EXTRA_MARK)?.let { mark ->
                Result(
                    mark,
                    ServerAPI.GSON.fromJson<ProductItem.Product>(
                        intent.getStringExtra(EXTRA_PRODUCT_ITEM),
                        ProductItemResultTypeToken().type
                    ) ?: throw RuntimeException("Отсутствует ProductItem в ${intent.extras}"),
                    intent.getStringExtra(EXTRA_BARCODE_PRODUCT)
                )
            } ?: throw RuntimeException("Отсутствует марка в ${intent.extras}")
        }

        private const val REQUEST_CODE_SCAN_MARK = 1
        private const val REQUEST_SCAN = 1
    }

    /**
     * Registered only in the Evotor version. Any code it receives is taken as the mark and ends
     * the screen.
     */
    private val barcodeReceiver = object : BarcodeBroadcastReceiver() {
        override fun onBarcodeReceived(barcode: String, context: Context?) {
            applyResult(barcode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_mark)

        val activity = this
        // The scanner title is the product name. getProduct throws if the launch Intent carries no
        // product.
        if (SettingsHelper.isPlayVersion() && !isAlreadyStartScan) {
            isAlreadyStartScan = true
            startScanner(getProduct(activity.intent).name)
        }

        // Кнопка "ОТМЕНА"
        findViewById<AppCompatButton>(R.id.buttonCancel).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        findViewById<AppCompatButton>(R.id.buttonDone).setOnClickListener {
            val mark = findViewById<EditText>(R.id.edit_mark_et).text.toString()
            // Blank input only shows a toast and keeps the screen open.
            if (mark.isNotBlank()) {
                applyResult(mark)
            } else {
                LogHelper.postToastMessage(activity, "Поле марка не заполнено")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (SettingsHelper.isEvotorVersion()) {
            registerReceiver(barcodeReceiver, BarcodeBroadcastReceiver.BARCODE_INTENT_FILTER)
        }
    }

    override fun onPause() {
        // Must match the condition in onResume, because unregistering a receiver that was never
        // registered throws.
        if (SettingsHelper.isEvotorVersion()) {
            unregisterReceiver(barcodeReceiver)
        }
        super.onPause()
    }

    /**
     * Copies the product JSON and barcode from the launching Intent so the result stands on its
     * own, then finishes.
     */
    fun applyResult(mark: String) {
        setResult(
            RESULT_OK,
            android.content.Intent().apply {
                putExtra(EXTRA_MARK, mark)
                putExtra(EXTRA_PRODUCT_ITEM, intent.getStringExtra(EXTRA_PRODUCT_ITEM))
                putExtra(EXTRA_BARCODE_PRODUCT, intent.getStringExtra(EXTRA_BARCODE_PRODUCT))
            }
        )
        finish()
    }

    private fun startScanner(productName: String) {
        getIntentForMatrix(REQUEST_CODE_SCAN_MARK)
            .addExtra("EXTRA_TITLE", productName)
            .initiateScan()
    }

    /**
     * Sets the back camera, Data Matrix only, a custom capture activity, locked orientation and
     * the given request code.
     */
    private fun getIntentForMatrix(id: Int): IntentIntegrator {
        return IntentIntegrator(this)
            .setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK)
            .setDesiredBarcodeFormats(IntentIntegrator.DATA_MATRIX)
            .setCaptureActivity(ScanMarkAndroidActivity::class.java)
            .setOrientationLocked(true)
            .setRequestCode(id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The camera scan started with REQUEST_CODE_SCAN_MARK arrives here, since both
            // constants equal 1.
            REQUEST_SCAN -> {
                if (resultCode != RESULT_OK) {
                    // A cancelled or failed scan leaves the manual entry screen open.
                    return
                }
                data ?: return
                IntentIntegrator.parseActivityResult(resultCode, data)?.let {
                    // Null contents means nothing was read, and the screen stays open.
                    val contents = it.contents ?: return
                    // отбрасываем ведущий символ-разделитель GS
                    val result = contents.let { content ->
                        if (content.startsWith("\u001D")) content else null
                    }
                    // When the contents start with the separator, substring(1) drops it; otherwise
                    // the contents pass through unchanged.
                    applyResult(result?.substring(1) ?: contents)
                }
            }

            REQUEST_SCAN -> {
                if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }
        }
    }
}
