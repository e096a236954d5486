/*
 * An image view for the label designer that shows a placeholder drawable until imagePath is
 * assigned, then loads the picture from that path parsed as a URI. The factory sets wrap-content
 * params, a new view id and FIT_CENTER scaling. Serialization keeps only the path, and
 * deserialization assigns it through the setter, which reloads the image.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.designer

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.views.settings.ImageSettingsView
import ru.lorvabex.evotorhelpers.labelhelpers.views.settings.SettingsView

class ImageViewWrapper @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), IDesignerView {

    companion object {
        private const val PROP_IMAGE_PATH = "imagePath"

        /**
         * ic_image is the placeholder shown until a path is set.
         */
        fun getInstance(context: Context): ImageViewWrapper {
            val instance = ImageViewWrapper(context)
            instance.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            instance.id = View.generateViewId()
            instance.scaleType = ImageView.ScaleType.FIT_CENTER
            instance.setImageResource(R.drawable.ic_image)
            return instance
        }
    }

    /**
     * The initializer writes the backing field directly, so nothing is loaded until the first
     * assignment; after that, each assignment parses the string and reloads the image.
     */
    var imagePath: String = ""
        set(value) {
            field = value
            setImageURI(Uri.parse(value))
        }

    override val settingsView: SettingsView
        get() = ImageSettingsView(context)

    /**
     * Writes the path even if it was never assigned.
     */
    override fun serialize(converter: PixelsConverterHelper): Map<String, Any> {
        return mapOf(PROP_IMAGE_PATH to imagePath)
    }

    /**
     * A missing key or a non-String value keeps the current path and image.
     */
    override fun deserialize(data: Map<String, Any>, converter: PixelsConverterHelper) {
        (data[PROP_IMAGE_PATH] as? String)?.let { this.imagePath = it }
    }

    override fun toString(): String {
        return "Картинка"
    }
}
