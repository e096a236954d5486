/*
 * A screen that shows one position and waits for a single scan. The position arrives as GSON JSON
 * in the launch intent built by Input.toIntent. While the activity is resumed, a barcode receiver
 * takes the first scan and finishes with RESULT_OK. That result carries the scanned string and the
 * position uuid. Launcher builds the intent and maps the result code to Success or Cancel, so
 * callers use it through the activity result API.
 */
package ru.lorvabex.evotorhelpers.mark

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.reflect.TypeToken
import ru.evotor.integrations.BarcodeBroadcastReceiver
import ru.lorvabex.evotorhelpers.databinding.ActivityScanSingleMarkBinding
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import ru.lorvabex.helpers.formatCurrencySymbol

class ScanSingleMarkActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_POSITION = "EXTRA_POSITION"
        private const val EXTRA_POSITION_UUID = "EXTRA_POSITION_UUID"
        /**
         * These keys are shared by Input.toIntent, the barcode receiver and Launcher.parseResult,
         * so the writing and reading sides must use the same key.
         */
        private const val EXTRA_MARK = "EXTRA_MARK"
    }

    /**
     * The getter parses the JSON extra again on every access and returns a new object each time.
     * If the extra is missing, it throws, so onCreate fails when the screen is launched without
     * Input.
     */
    private val position: ScanMarkActivity.Position
        get() = intent?.extras?.getString(EXTRA_POSITION)?.let { jsonPosition ->
            val positionType = object : TypeToken<ScanMarkActivity.Position>() {}.type
            Serializer.GSON.fromJson<ScanMarkActivity.Position>(jsonPosition, positionType)
        } ?: throw Exception("Отсутствует позиция")

    private lateinit var binding: ActivityScanSingleMarkBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityScanSingleMarkBinding.inflate(layoutInflater)

        supportActionBar?.hide()
        setContentView(binding.root)

        supportActionBar?.title = "Отсканируйте марку"

        // Finishing without setResult leaves the result code as RESULT_CANCELED, which Launcher
        // maps to Cancel.
        binding.buttonCancel.setOnClickListener {
            finish()
        }

        binding.positionLayout.tvName.text = position.namePosition
        binding.positionLayout.tvPrice.text = position.price?.formatCurrencySymbol()
        // Quantity is fixed at 1 because one scan yields one mark.
        binding.positionLayout.tvQuantity.text = "1"

    }

    override fun onResume() {
        super.onResume()
        // Scans are received only while the activity is in the foreground. Register and unregister
        // must stay paired, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(barcodeReceiver, BarcodeBroadcastReceiver.BARCODE_INTENT_FILTER)
    }

    override fun onPause() {
        unregisterReceiver(barcodeReceiver)
        super.onPause()
    }

    private val barcodeReceiver: BarcodeBroadcastReceiver = object : BarcodeBroadcastReceiver() {

        // The scanned string is returned as is, with no length or format check here.
        override fun onBarcodeReceived(barcode: String, context: Context?) {
            val data = Intent().apply {
                putExtra(EXTRA_MARK, barcode)
                putExtra(EXTRA_POSITION_UUID, position.positionUuid)
            }

            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    data class Input(
        val position: ScanMarkActivity.Position,
    ) {

        fun toIntent(context: Context): Intent =
            Intent(context, ScanSingleMarkActivity::class.java)
                .putExtra(EXTRA_POSITION, Serializer.GSON.toJson(position))
    }

    sealed interface ScanResult

    class Cancel : ScanResult

    class Success(
        val positionUuid: String,
        val mark: String?,
    ) : ScanResult

    class Launcher : ActivityResultContract<Input, ScanResult>() {

        override fun createIntent(context: Context, input: Input): Intent = input.toIntent(context)

        /**
         * Every code other than RESULT_OK maps to Cancel, including back navigation. An OK result
         * without a uuid makes requireNotNull throw IllegalArgumentException.
         */
        override fun parseResult(resultCode: Int, result: Intent?): ScanResult = when (resultCode) {
            Activity.RESULT_OK -> Success(
                positionUuid = requireNotNull(result?.getStringExtra(EXTRA_POSITION_UUID)),
                mark = result?.getStringExtra(EXTRA_MARK),
            )
            else -> Cancel()
        }
    }
}
