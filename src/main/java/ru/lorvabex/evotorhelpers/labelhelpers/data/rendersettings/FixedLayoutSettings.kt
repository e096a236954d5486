package ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings

import com.google.zxing.BarcodeFormat

import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper

class FixedLayoutSettings {
    var type: Type = Type.label
    var printFooter: Boolean = false // печатать подвал
    var footerText: String? = null //текст подвала
    var printDate: Boolean = false // печатать дату
    var printStoreName: Boolean = false // печатать имя точки
    var storeName: String? = null //имя точки
    var printPrice: Boolean = true // печатать цену
    var printCode: Boolean = false // печатать код товара
    var printMeasureName: Boolean = false // печатать код МУ
    var printBarcode: Boolean = true // печатать штрихкод
    /**
     * Barcode width and height are floats, unlike the integer font sizes.
     */
    var barcodeWidth: Float = 0F // Ширина штрихкода
    var barcodeHeight: Float = 7.5F // Высота штрихкода
    var barcodeAllow2D: Boolean = true // разрешить 2d коды
    var barcodePreferable2D: BarcodeFormat = BarcodeFormat.DATA_MATRIX // предпочтительный формат 2д кода
    var printRubleSymbol: Boolean = false // символ рубля в цене
    var printDescription: Boolean = false // печатать описание для ЭМ
    /**
     * Zero or less for a font size falls back to a default where the getter applies it.
     */
    var priceFontSize: Int = 0 // размер шрифта цены
    var nameFontSize: Int = 0 // размер шрифта имени номенклатуры
    var noPrintPenny: Boolean = false // не печатать копейки
    var printBarcodeText: Boolean = true // печатать текст под штрихкодом

    /**
     * A nameFontSize of zero or less falls back to size 16, so 0 and -4 both render as 16.
     */
    fun getNameFontSize(pixelsConverterHelper: PixelsConverterHelper): Float {
        return if (this.nameFontSize <= 0) pixelsConverterHelper.getPixelsFromFontSize(16) else pixelsConverterHelper.getPixelsFromFontSize(this.nameFontSize)
    }


    /**
     * Label or price tag layout.
     */
    enum class Type {label, price}
}
