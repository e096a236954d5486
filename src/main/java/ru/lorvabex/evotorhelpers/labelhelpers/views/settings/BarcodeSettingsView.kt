/*
 * An editor panel that picks the barcode format of a BarcodeView from the formats in
 * LabelBarcodeHelper.BARCODES_2D. init binds the panel to a view and selects that view's current
 * format in the spinner, and save writes the chosen item back to the view. init must run before
 * save because the view field is lateinit. The extended-mode flag is only stored and returned.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.settings

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import com.google.zxing.BarcodeFormat
import ru.lorvabex.evotorhelpers.databinding.ViewBarcodeSettingsBinding
import ru.lorvabex.evotorhelpers.labelhelpers.LabelBarcodeHelper
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.BarcodeView
import kotlin.math.max

class BarcodeSettingsView : SettingsView {

    /**
     * This initializer runs before the init block below, so the spinner already exists when its
     * adapter is set.
     */
    private val binding = ViewBarcodeSettingsBinding.inflate(LayoutInflater.from(context), this, true)

    private lateinit var view: BarcodeView
    private var extendedMode: Boolean = false

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    init {
        binding.spinnerBarcodeFormat.adapter =
            ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, LabelBarcodeHelper.BARCODES_2D.toTypedArray())
    }


    override fun isExtendedMode(): Boolean {
        return extendedMode
    }

    override fun setExtendedMode(extended: Boolean) {
        extendedMode = extended
    }

    override fun init(view: View, converter: PixelsConverterHelper) {
        this.view = view as BarcodeView
        // indexOf returns -1 for a format that is not in the list, and max clamps that to 0, which
        // selects the first entry.
        binding.spinnerBarcodeFormat.setSelection(max(LabelBarcodeHelper.BARCODES_2D.indexOf(this.view.barcodeFormat), 0))
    }

    override fun save() {
        // The cast holds because the adapter is filled with BARCODES_2D items, which are read here
        // as BarcodeFormat values.
        view.barcodeFormat = binding.spinnerBarcodeFormat.selectedItem as BarcodeFormat
    }
}
