/*
 * An editor panel for an ImageViewWrapper that keeps a path string and shows it as a preview. init
 * copies the wrapper's imagePath through setImagePath, which updates the stored path and the
 * preview together. save writes the stored path back to the wrapper, so init must run first.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.settings

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import ru.lorvabex.evotorhelpers.databinding.ViewImageSettingsBinding
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.ImageViewWrapper

class ImageSettingsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SettingsView(context, attrs, defStyleAttr) {

    private val binding = ViewImageSettingsBinding.inflate(LayoutInflater.from(context), this, true)

    private lateinit var view: ImageViewWrapper
    private var extendedMode: Boolean = false

    fun getImagePath(): String {
        return mImagePath
    }

    fun setImagePath(path: String) {
        mImagePath = path
        // The path is parsed as a URI string, so the preview shows whatever setImageURI can load
        // from it.
        binding.imagePreview.setImageURI(Uri.parse(path))
    }

    private var mImagePath: String = ""

    override fun isExtendedMode(): Boolean {
        return extendedMode
    }

    override fun setExtendedMode(extended: Boolean) {
        extendedMode = extended
    }

    override fun init(view: View, converter: PixelsConverterHelper) {
        this.view = view as ImageViewWrapper
        setImagePath(this.view.imagePath)
    }

    override fun save() {
        view.imagePath = mImagePath
    }
}
