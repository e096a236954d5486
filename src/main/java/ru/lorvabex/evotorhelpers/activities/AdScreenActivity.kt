/*
 * Shows a full-screen ad with a title, an optional subtitle and a QR image, and closes it from a
 * hide button. Subclasses supply the content through getOptions, which onCreate calls once after
 * inflating the layout. The QR comes either from a drawable resource or is generated from a URL at
 * 255 by 255 pixels.
 */
package ru.lorvabex.evotorhelpers.activities

import android.graphics.Color
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import ru.lorvabex.evotorhelpers.databinding.ActivityAdScreenBinding
import ru.lorvabex.helpers.BarcodeHelper

/**
 * Реклама на экране.
 */
abstract class AdScreenActivity : AppCompatActivity() {

    class AdScreenOption(
        /**
         * Заголовок.
         */
        val title: String,
        /**
         * Подзаголовок.
         */
        val description: String?,
        /**
         * QR-код.
         */
        val qrCode: QrCodeOption
    ) {
        interface QrCodeOption

        class UrlOption(val url: String) : QrCodeOption

        class QrImageOption(@DrawableRes val qrCode: Int) : QrCodeOption
    }

    private lateinit var binding: ActivityAdScreenBinding

    /**
     * Отображаемые данные.
     */
    abstract fun getOptions(): AdScreenOption

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val options = getOptions()
        binding.textViewTitle.text = options.title
        binding.textViewSubtitle.text = options.description
        // An empty or null description hides the subtitle rather than leaving a blank line.
        binding.textViewSubtitle.isVisible = !options.description.isNullOrEmpty()
        // Only the two nested option classes are handled; any other QrCodeOption leaves the image
        // view unchanged.
        when (val qrCode = options.qrCode) {
            is AdScreenOption.QrImageOption -> binding.imageView.setImageResource(qrCode.qrCode)
            is AdScreenOption.UrlOption -> {
                val bitmap =
                    BarcodeHelper.getBarcodeBitmap(
                        255,255,
                        qrCode.url,
                        format = BarcodeFormat.QR_CODE,
                        hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
                    )
                binding.imageView.setImageBitmap(bitmap)
                // The white background applies only to generated codes, not to drawable images.
                binding.imageView.setBackgroundColor(Color.WHITE)
            }
        }
        binding.hideButton.setOnClickListener {
            // Closing just finishes the activity; no result is set.
            finish()
        }
    }
}
