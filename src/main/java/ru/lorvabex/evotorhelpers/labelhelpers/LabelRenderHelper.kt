/*
 * Draws product price labels into bitmaps in three ways. renderPrice and renderLabel paint a fixed
 * layout straight onto a white RGB_565 canvas using FixedLayoutSettings, while renderSelfLayout
 * fills a designed ConstraintLayout with product values and turns it into a bitmap. The two fixed
 * renderers keep two cursors, printTop and printBottom, that start at the margins. Helper methods
 * draw the header, name, description and footer, and each returns the moved cursor, so price, code
 * and barcode get only the band left between the two cursors. All millimetre and font sizes pass
 * through the common settings' pixel converter.
 */
package ru.lorvabex.evotorhelpers.labelhelpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout.Alignment
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.forEach

import java.text.DateFormat
import java.util.Date

import ru.lorvabex.evotorhelpers.labelhelpers.data.LabelFieldType
import ru.lorvabex.evotorhelpers.labelhelpers.data.PrintOptions
import ru.lorvabex.evotorhelpers.labelhelpers.data.ProductData
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CommonLayoutSettings
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CustomLayoutSettings
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.FixedLayoutSettings
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.LayoutRenderSettings
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.BarcodeView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewField
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewUserInputField
import ru.lorvabex.helpers.FormatHelper
import ru.lorvabex.helpers.IBarcodeHelper
import ru.lorvabex.helpers.formatPrice

/**
 * Keeps no drawing state between calls: every render method builds its own bitmap, canvas and
 * paint, so calls don't affect each other.
 */
class LabelRenderHelper(private val renderSettings: LayoutRenderSettings) {
    /**
     * These getters read renderSettings on every access instead of caching the section objects.
     */
    private val commonSettings: CommonLayoutSettings get() = renderSettings.commonSettings
    private val fixedSettings: FixedLayoutSettings get() = renderSettings.fixedSettings
    private val customSettings: CustomLayoutSettings get() = renderSettings.customSettings

    /**
     * Read once at construction, unlike the three section getters above.
     */
    val settingsUuid: String = renderSettings.uuid

    /**
     * Price-tag layout. The header and name sit at the top and the footer at the bottom. The
     * product code runs rotated up the left edge, and the barcode digits and barcode are stacked
     * at the bottom. A large bold price is centred between the top cursor and the barcode's top
     * edge.
     */
    fun renderPrice(product: ProductData, printOptions: PrintOptions? = null): Bitmap {
        // Both flags are null when printOptions or its options is null, and null selects the
        // combined product strings in getPriceString and getTopBeforePrintProductName.
        val showBasePrice = printOptions?.options?.isBasePricePrintingEnabled
        val groupQuantityWithName = printOptions?.options?.productNameShouldContainQuantity

        val width = getPixelsFromMM(commonSettings.width.toFloat())
        val height = getPixelsFromMM(commonSettings.height.toFloat())
        val printableWidth = commonSettings.printableWidthPixels
        //высота области печати без верхнего и нижнего отступов
        val textHeight = height - (commonSettings.marginTopPixels + commonSettings.marginBottomPixels)

        // RGB_565 has no alpha channel, so the canvas is filled white below before anything is
        // drawn on it.
        val resultImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        val canvas = Canvas(resultImage)
        // One paint serves every step. Each step sets its own textSize, but a typeface set by an
        // earlier step stays on the paint until another step changes it.
        val tp = TextPaint()

        // printTop only moves down and printBottom only moves up as elements are placed; the
        // price, code and barcode are fitted into the band between them.
        var printTop = commonSettings.marginTopPixels
        var printBottom = height - commonSettings.marginBottomPixels

        // Gives the divider lines that the header and footer helpers draw with this same paint a
        // width of one pixel.
        tp.strokeWidth = 1f

        //очищаем canvas
        canvas.drawColor(Color.WHITE)

        //сначала разместим элементы сверху
        printTop = getTopBeforeTryPrintStoreNameAndDate(width, printableWidth, canvas, tp, printTop)

        //сверху подпись
        printTop = getTopBeforePrintProductName(product, printableWidth - 10, canvas, tp, printTop, groupQuantityWithName)
        // After this call printTop is final. The vertical centring of the price below depends on
        // it.
        printTop = getTopBeforePrintDescription(product, printableWidth, canvas, tp, printTop)

        //затем разместим элементы снизу
        printBottom = getBottomBeforeTryPrintFooter(width, printableWidth, canvas, tp, printBottom)

        // код товара печатается вертикально вдоль левого края
        var codeTextHeight = 0
        // The code is drawn only when it is non-empty and enabled. Otherwise codeTextHeight stays
        // 0 and the price, barcode text and barcode use the full printable width.
        if (!TextUtils.isEmpty(product.code) && fixedSettings.printCode) {
            tp.textSize = getTextSize(14)
            tp.typeface = Typeface.DEFAULT
            // The layout width is the printable height because after rotation the text runs
            // vertically; a code longer than that wraps into more lines and widens the band it
            // takes.
            val staticLayout =
                StaticLayout.Builder.obtain(product.code ?: "", 0, (product.code ?: "").length, tp, textHeight)
                    .setAlignment(Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .build()
            canvas.save()

            canvas.rotate(-90f)
            // After rotate(-90) a local point (x, y) lands at screen (y, -x), so this translation
            // puts the layout origin at screen (marginLeft, printBottom - 2). The text then reads
            // upwards from just above the bottom cursor, and its line height extends to the right.
            canvas.translate(-printBottom + 2f, commonSettings.marginLeftPixels.toFloat())
            staticLayout.draw(canvas)

            canvas.restore()
            // Because the text is rotated, this height is a horizontal extent. It is used to shift
            // the later elements right and narrow them so they don't overlap the code.
            codeTextHeight = staticLayout.height
        }

        // The digits are drawn flush with printBottom, and the cursor then rises by their height,
        // so the barcode image drawn later sits directly above them.
        if (product.barcode != null && fixedSettings.printBarcodeText && fixedSettings.printBarcode) {
            tp.textSize = getTextSize(14)
            var staticLayout =
                StaticLayout.Builder.obtain(product.barcode!!, 0, product.barcode!!.length, tp, printableWidth - codeTextHeight)
                    .setAlignment(Alignment.ALIGN_CENTER)
                    .setIncludePad(false)
                    .build()
            canvas.save()
            canvas.translate((commonSettings.marginLeftPixels + codeTextHeight).toFloat(), (printBottom - staticLayout.height).toFloat())
            staticLayout.draw(canvas)
            canvas.restore()
            printBottom -= staticLayout.height
        }

        if (!product.totalString.isNullOrBlank() && fixedSettings.printPrice) {
            // This is the midpoint between printTop and the barcode's top edge. For example,
            // printTop 40, printBottom 300 and a 100-pixel barcode give (40 + 300 - 100) / 2 =
            // 120, halfway between 40 and 200.
            var drawPriceVerticalPosition = ((printTop + printBottom - getPixelsFromMM(fixedSettings.barcodeHeight)) / 2).toFloat()
            // A font size of zero or below falls back to 48.
            if (fixedSettings.priceFontSize <= 0) {
                tp.textSize = getTextSize(48)
            } else {
                tp.textSize = getTextSize(fixedSettings.priceFontSize)
            }
            tp.typeface = Typeface.DEFAULT_BOLD
            // With the rouble symbol off nothing is appended here; instead "руб." is drawn as a
            // separate small label further down.
            val price = getPriceString(product, showBasePrice) + (if (fixedSettings.printRubleSymbol) "₽" else "")
            val priceWidth = printableWidth - codeTextHeight
            val staticLayout = StaticLayout.Builder.obtain(price, 0, price.length, tp, priceWidth)
                .setAlignment(Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .build()
            canvas.save()
            // The price is shifted by the left margin and codeTextHeight, matching its reduced
            // width; the unit labels below are shifted by both as well.
            canvas.translate((commonSettings.marginLeftPixels + codeTextHeight).toFloat(), drawPriceVerticalPosition - staticLayout.height / 2f)
            staticLayout.draw(canvas)
            canvas.restore()
            // The unit name is right-aligned and starts at the price's centre line. The position
            // then moves up by its height, so "руб." is drawn directly above the unit.
            if (fixedSettings.printMeasureName && !product.measureName.isNullOrEmpty()) {
                tp.textSize = getTextSize(16)
                tp.typeface = Typeface.DEFAULT
                val measureName = product.measureName ?: ""
                val staticLayout =
                    StaticLayout.Builder.obtain(measureName, 0, measureName.length, tp, priceWidth)
                        .setAlignment(Alignment.ALIGN_OPPOSITE)
                        .setIncludePad(false)
                        .build()
                canvas.save()
                canvas.translate((commonSettings.marginLeftPixels + codeTextHeight).toFloat(), drawPriceVerticalPosition)
                staticLayout.draw(canvas)
                canvas.restore()
                drawPriceVerticalPosition -= staticLayout.height.toFloat()
            }

            // "руб." is right-aligned in the same width as the price. With no unit name it starts
            // at the centre line; otherwise it ends there.
            if (!fixedSettings.printRubleSymbol) {
                tp.textSize = getTextSize(18)
                tp.typeface = Typeface.DEFAULT
                val staticLayout =
                    StaticLayout.Builder.obtain("руб.", 0, 4, tp, priceWidth)
                        .setAlignment(Alignment.ALIGN_OPPOSITE)
                        .setIncludePad(false)
                        .build()

                canvas.save()
                canvas.translate((commonSettings.marginLeftPixels + codeTextHeight).toFloat(), drawPriceVerticalPosition)
                staticLayout.draw(canvas)
                canvas.restore()
            }
        }

        // Для рисования Штрих-кода
        val barcodeRect = Rect(
            commonSettings.marginLeftPixels + codeTextHeight,
            printBottom - getPixelsFromMM(fixedSettings.barcodeHeight),
            width - commonSettings.marginRightPixels,
            printBottom
        )
        // The rectangle runs from the right of the code band to the right margin and is
        // barcodeHeight tall, bottom-anchored at printBottom. Its width is the fallback barcode
        // width.
        val barcodeWidth = barcodeRect.width()
        val barcodeHeight = getPixelsFromMM(fixedSettings.barcodeHeight)
        if (product.barcode != null && fixedSettings.printBarcode) {
            // Exactly 0 selects DEFAULT mode. Any other value selects EXTRA, but the requested
            // width is only used when it is above 0, so a negative setting gets EXTRA with the
            // rectangle's width. The 2D preference is passed only when 2D is allowed, and null
            // otherwise.
            val barcodeWidthMode = if (fixedSettings.barcodeWidth == 0f) IBarcodeHelper.BarcodeWidthMode.DEFAULT else IBarcodeHelper.BarcodeWidthMode.EXTRA
            val barcodeBitmap = LabelBarcodeHelper.generateBarcode(
                product.barcode,
                fixedSettings.barcodeWidth.takeIf { it > 0 }?.let { getPixelsFromMM(it) } ?: barcodeWidth,
                barcodeHeight,
                if (fixedSettings.barcodeAllow2D) fixedSettings.barcodePreferable2D else null,
                barcodeWidthMode,
            )
            if (barcodeBitmap != null) {
                // Centred horizontally in the rectangle, with its top at printBottom minus
                // barcodeHeight.
                canvas.drawBitmap(barcodeBitmap, (barcodeRect.centerX() - barcodeBitmap.width / 2).toFloat(), (printBottom - barcodeHeight).toFloat(), null)
                // The generated bitmap is used only here, so it is recycled right after being
                // copied onto the canvas.
                barcodeBitmap.recycle()
            }
        }

        return resultImage
    }


    /**
     * Horizontal label layout: the header, footer, name and description frame the label, a
     * price-and-code row sits above the footer, and the barcode with its digits is centred in
     * whatever space remains between them.
     */
    fun renderLabel(product: ProductData, printOptions: PrintOptions? = null, context: Context): Bitmap {
        val showBasePrice = printOptions?.options?.isBasePricePrintingEnabled
        val groupQuantityWithName = printOptions?.options?.productNameShouldContainQuantity

        val width = getPixelsFromMM(commonSettings.width.toFloat())
        val height = getPixelsFromMM(commonSettings.height.toFloat())
        val printableWidth = commonSettings.printableWidthPixels


        val resultImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        val canvas = Canvas(resultImage)
        val tp = TextPaint()

        var printTop = commonSettings.marginTopPixels
        var printBottom = height - commonSettings.marginBottomPixels

        tp.strokeWidth = 1f

        //очищаем canvas
        canvas.drawColor(Color.WHITE)

        //сначала разместим элементы сверху
        printTop = getTopBeforeTryPrintStoreNameAndDate(width, printableWidth, canvas, tp, printTop)

        //сначала разместим элементы снизу
        printBottom = getBottomBeforeTryPrintFooter(width, printableWidth, canvas, tp, printBottom)

        //сверху подпись
        printTop = getTopBeforePrintProductName(product, printableWidth, canvas, tp, printTop, groupQuantityWithName)
        // Unlike renderPrice, the footer is placed before the name here, and the name gets the
        // full printable width.
        printTop = getTopBeforePrintDescription(product, printableWidth, canvas, tp, printTop)

        //если печатаются и цена, и код, то код слева, а цена справа
        var codeAlignment = Alignment.ALIGN_OPPOSITE
        // When both price and code are printed they share one row, with the code on the left and
        // the price on the right. If only one of them is printed, the code goes to the right or
        // the price is centred.
        var priceAlignment = Alignment.ALIGN_CENTER
        if (!product.totalString.isNullOrBlank() && !TextUtils.isEmpty(product.code) && fixedSettings.printCode && fixedSettings.printPrice) {
            codeAlignment = Alignment.ALIGN_NORMAL
            priceAlignment = Alignment.ALIGN_OPPOSITE
        }

        // Fixed before the row is drawn, so price and code both end at the same bottom line.
        val drawPriceLine = printBottom
        val priceHorizontalWidth = printableWidth
        var priceHorizontalHeight = 0
        if (!product.totalString.isNullOrBlank() && fixedSettings.printPrice) {
            // The default size here is 18, much smaller than renderPrice's 48, because the price
            // shares its row with the code.
            if (fixedSettings.priceFontSize <= 0) {
                tp.textSize = getTextSize(18)
            } else {
                tp.textSize = getTextSize(fixedSettings.priceFontSize)
            }
            tp.typeface = Typeface.DEFAULT_BOLD
            val price = getPriceString(product, showBasePrice) + if (fixedSettings.printRubleSymbol) "₽" else " руб."
            // For example, price "125.50" with unit "кг" renders as "125.50 руб./кг", or as
            // "125.50₽/кг" when the rouble symbol is on.
            val uom = if (fixedSettings.printMeasureName && !product.measureName.isNullOrEmpty()) "/" + product.measureName else ""
            val staticLayout = StaticLayout.Builder.obtain(price + uom, 0, (price + uom).length, tp, priceHorizontalWidth)
                .setAlignment(priceAlignment)
                .setIncludePad(false)
                .build()
            canvas.save()
            // The price is bottom-aligned on drawPriceLine, and its horizontal placement comes
            // only from the alignment within the printable width.
            canvas.translate(commonSettings.marginLeftPixels.toFloat(), (drawPriceLine - staticLayout.height).toFloat())
            staticLayout.draw(canvas)
            canvas.restore()
            // Tracks the row height as the taller of price and code, and printBottom later rises
            // by that amount.
            priceHorizontalHeight = Math.max(staticLayout.height, priceHorizontalHeight)
        }

        if (!TextUtils.isEmpty(product.code) && fixedSettings.printCode) {
            tp.textSize = getTextSize(16)
            tp.typeface = Typeface.DEFAULT
            val code = product.code ?: ""
            val staticLayout =
                StaticLayout.Builder.obtain(code, 0, code.length, tp, priceHorizontalWidth)
                    .setAlignment(codeAlignment)
                    .setIncludePad(false)
                    .build()
            // Centres the code vertically against the price. For example, a price height of 40 and
            // a code height of 20 give drawPriceLine - 20 - 10, so the code spans 10 to 30 pixels
            // above the line. If the code is taller, the offset is 0 and it sits on the line.
            val heightStart = drawPriceLine - staticLayout.height - Math.max(0, (priceHorizontalHeight - staticLayout.height) / 2)
            canvas.save()
            canvas.translate(commonSettings.marginLeftPixels.toFloat(), heightStart.toFloat())
            staticLayout.draw(canvas)
            canvas.restore()
            priceHorizontalHeight = Math.max(staticLayout.height, priceHorizontalHeight)
        }
        // The barcode area may then extend only down to the top of the price/code row.
        printBottom -= priceHorizontalHeight

        // Для рисования Штрих-кода
        val barcodeRect = Rect(
            commonSettings.marginLeftPixels,
            printTop,
            width - commonSettings.marginRightPixels,
            printBottom
        )
        // Here the rectangle spans printTop to printBottom, so the barcode is centred in the
        // leftover band rather than anchored at the bottom.
        val barcodeWidth = barcodeRect.width()
        val barcodeHeight = getPixelsFromMM(fixedSettings.barcodeHeight)
        var barcodeTextHeight = 0
        if (product.barcode != null && fixedSettings.printBarcode) {
            val barcodeWidthMode = if (fixedSettings.barcodeWidth == 0f) IBarcodeHelper.BarcodeWidthMode.DEFAULT else IBarcodeHelper.BarcodeWidthMode.EXTRA
            val barcodeBitmap = LabelBarcodeHelper.generateBarcode(
                product.barcode,
                fixedSettings.barcodeWidth.takeIf { it > 0 }?.let { getPixelsFromMM(it) } ?: barcodeWidth,
                barcodeHeight,
                if (fixedSettings.barcodeAllow2D) fixedSettings.barcodePreferable2D else null,
                barcodeWidthMode,
            )
            if (fixedSettings.printBarcodeText) {
                tp.textSize = getTextSize(14)
                val staticLayout =
                    StaticLayout.Builder.obtain(product.barcode!!, 0, product.barcode!!.length, tp, barcodeRect.width())
                        .setAlignment(Alignment.ALIGN_CENTER)
                        .setIncludePad(false)
                        .build()
                canvas.save()
                // The barcode and its digits are centred as one block on centerY. With centerY
                // 200, a barcode 80 high and digits 20 high, the bitmap covers 150 to 230 and the
                // digits 230 to 250. If the bitmap is null, the digits alone are centred.
                canvas.translate(barcodeRect.left.toFloat(), (barcodeRect.centerY() + ((barcodeBitmap?.height ?: 0) - staticLayout.height) / 2).toFloat())
                staticLayout.draw(canvas)
                canvas.restore()
                barcodeTextHeight = staticLayout.height
            }
            if (barcodeBitmap != null) {
                // The bitmap top, centerY - (bitmapHeight + textHeight) / 2, matches the block
                // offset used for the digits above. The bitmap is recycled right after drawing
                // because it is used only here.
                canvas.drawBitmap(barcodeBitmap, (barcodeRect.centerX() - barcodeBitmap.width / 2).toFloat(), (barcodeRect.centerY() - (barcodeBitmap.height + barcodeTextHeight) / 2).toFloat(), null)
                barcodeBitmap.recycle()
            }
        }

        return resultImage
    }

    /**
     * false gives the plain total, and null gives the combined total. true appends " руб." and a
     * second line with the per-unit price, for example "1 кг = 50.00", when product.price is
     * present.
     */
    private fun getPriceString(product: ProductData, showBasePrice: Boolean?): String {
        val string = when (showBasePrice) {
            false -> product.totalString
            true -> product.totalString + product.price?.let { " руб. \r\n1 ${product.measureName} = ${it.formatPrice()}" }
            null -> product.combinedTotal
        }
        // noPrintPenny drops two-digit kopecks after a dot or comma, keeping the digits and spaces
        // before them. For example, "1 234,50" becomes "1 234" and "99.90" becomes "99"; a single
        // digit after the separator does not match.
        return if (fixedSettings.noPrintPenny)
            """([\d\s]+)[.,](\d{2})""".toRegex().replace(string) { match -> match.groupValues[1] }
        else string
    }


    /**
     * Gets the designed layout from customSettings, fills each known field type from the product,
     * and hides fields that have no value so the constraint layout can close the gaps. It then
     * hands the filled layout to ConstraintLayoutHelper for conversion.
     */
    fun renderSelfLayout(product: ProductData, printOptions: PrintOptions? = null, context: Context): Bitmap {
        val layout: ConstraintLayout = customSettings.getLayout(context, commonSettings)

        (getView(layout) { view -> view is BarcodeView } as BarcodeView?)?.apply {
            // Only the first BarcodeView among the layout's direct children is filled; without a
            // barcode it is hidden.
            if (product.barcode != null) barcode = product.barcode else visibility = View.GONE
        }
        updateViewByText(layout, LabelFieldType.product_name, product.name)
        updateViewByText(layout, LabelFieldType.price, product.getPriceString())
        updateViewByText(layout, LabelFieldType.product_code, product.code)
        updateViewByText(layout, LabelFieldType.barcode_number, product.barcode)
        // The date uses the device locale's short format. The time below uses
        // FormatHelper.FORMAT_TIME. Both take the current moment at render time.
        updateViewByText(layout, LabelFieldType.date, DateFormat.getDateInstance(DateFormat.SHORT).format(Date()))
        updateViewByText(layout, LabelFieldType.description, product.description)
        updateViewByText(layout, LabelFieldType.measure, product.measureName)
        updateViewByText(layout, LabelFieldType.price_old, product.priceOldString)
        updateViewByText(layout, LabelFieldType.total, product.totalString)
        // stripTrailingZeros alone can give scientific form, so toPlainString is needed: 2.500
        // becomes "2.5", and 10.0 becomes "10" rather than "1E+1".
        updateViewByText(layout, LabelFieldType.quantity, product.quantity.stripTrailingZeros().toPlainString())
        updateViewByText(layout, LabelFieldType.time, FormatHelper.FORMAT_TIME.format(Date()))
        updateViewByText(layout, LabelFieldType.product_discount_percent, product.percentDiscountString)
        updateViewByText(layout, LabelFieldType.product_discount_absolute, product.absoluteDiscountString)
        // The base price is hidden only when the option is explicitly false; null options or a
        // null flag still print it.
        val basePriceString = if (printOptions?.options?.isBasePricePrintingEnabled == false)
            null
        else
            product.basePriceString

        updateViewByText(layout, LabelFieldType.product_base_price, basePriceString)
        // User-entered fields are matched by configuration uuid. A field with no entry, or with a
        // blank one, is hidden.
        updateViewWithUserInput(layout, printOptions?.userFields)

        return ConstraintLayoutHelper.getBitmap(layout)
    }


    /**
     * Updates only the first direct child of the given type. Null or empty text hides it, but
     * whitespace-only text is shown as it is.
     */
    private fun updateViewByText(
        constraintLayout: ConstraintLayout,
        type: LabelFieldType,
        text: String?
    ) {
        getView(constraintLayout, type)?.let {
            if (text.isNullOrEmpty()) {
                it.visibility = View.GONE
                return@let
            }
            it.text = text
        }
    }

    /**
     * Narrows the generic search to TextViewField children whose field type equals the given type.
     */
    private fun getView(
        constraintLayout: ConstraintLayout,
        type: LabelFieldType
    ): TextViewField? {
        return getView(constraintLayout) { view ->
            view is TextViewField && view.textFieldType == type
        } as TextViewField?
    }

    /**
     * Searches only the direct children of the layout, in child order, and returns the first
     * match. Views nested inside child groups are not found.
     */
    private fun getView(
        constraintLayout: ConstraintLayout,
        findInterface: ViewFindInterface,
    ): View? {
        constraintLayout.forEach {
            if (findInterface.find(it)) {
                return it
            }
        }
        return null
    }

    /**
     * A fun interface, so callers can pass the match test as a lambda.
     */
    private fun interface ViewFindInterface {
        fun find(view: View): Boolean
    }

    private fun updateViewWithUserInput(
        layout: ConstraintLayout,
        userInputs: Map<String, String?>?
    ) {
        // Fields missing from userInputs, or all fields when userInputs is null, are hidden.
        getAllCustomFieldViews(layout).forEach { (uuid, view) ->
            val text = userInputs?.get(uuid)

            if (text.isNullOrBlank()) {
                view.visibility = View.GONE
            } else {
                view.text = text
            }
        }
    }

    /**
     * Children without a configuration uuid are skipped. If two children share a uuid, the later
     * child replaces the earlier one in the map, so only that one gets filled or hidden.
     */
    private fun getAllCustomFieldViews(constraintLayout: ConstraintLayout): Map<String, TextViewUserInputField> {
        val map = mutableMapOf<String, TextViewUserInputField>()
        for (i in 0 until constraintLayout.childCount) {
            val view = constraintLayout.getChildAt(i)
            if (view is TextViewUserInputField) {
                val uuid = view.userFieldConfiguration?.uuid ?: continue
                map[uuid] = view
            }
        }
        return map
    }

    /**
     * Draws the centred name 5 pixels below the cursor and returns a cursor 5 pixels below the
     * name, so there is a 5-pixel gap above and below it. Its font size comes from the name size
     * setting rather than getTextSize.
     */
    private fun getTopBeforePrintProductName(product: ProductData, width: Int, canvas: Canvas, tp: TextPaint, paintTop: Int, groupQuantityWithName: Boolean?): Int {
        tp.textSize = fixedSettings.getNameFontSize(commonSettings.pixelsConverterHelper)
        val name = when (groupQuantityWithName) {
            false -> product.name
            // For example, name "Сыр", quantity 0.500 and unit "кг" give "Сыр (0.5 кг)".
            true -> "${product.name} (${product.quantity.stripTrailingZeros().toPlainString()} ${product.measureName})"
            null -> product.combinedName
        }
        val staticLayout =
            StaticLayout.Builder.obtain(name, 0, name.length, tp, width)
                .setAlignment(Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .build()
        canvas.save()
        canvas.translate(commonSettings.marginLeftPixels.toFloat(), (paintTop + 5).toFloat())
        staticLayout.draw(canvas)
        canvas.restore()

        return paintTop + staticLayout.height + 5
    }

    /**
     * Left-aligned small text placed directly under the cursor with no gap. The cursor is returned
     * unchanged when descriptions are off or the description is empty.
     */
    private fun getTopBeforePrintDescription(product: ProductData, width: Int, canvas: Canvas, tp: TextPaint, paintTop: Int): Int {
        var paintTopResult = paintTop

        if (fixedSettings.printDescription && !TextUtils.isEmpty(product.description)) {
            tp.textSize = getTextSize(10)
            val description = product.description ?: ""
            val staticLayout =
                StaticLayout.Builder.obtain(description, 0, description.length, tp, width)
                    .setAlignment(Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .build()
            canvas.save()
            canvas.translate(commonSettings.marginLeftPixels.toFloat(), paintTopResult.toFloat())
            staticLayout.draw(canvas)
            canvas.restore()

            paintTopResult += staticLayout.height
        }

        return paintTopResult
    }

    /**
     * Draws the footer text bottom-aligned on the cursor, with a full-width rule 2 pixels above
     * it. A null footerText still takes effect as an empty footer with its rule.
     */
    private fun getBottomBeforeTryPrintFooter(width: Int, printableWidth: Int, canvas: Canvas, tp: TextPaint, paintBottom: Int): Int {
        var paintBottomResult = paintBottom
        if (fixedSettings.printFooter) {
            tp.textSize = getTextSize(10)
            val footer = fixedSettings.footerText ?: ""
            val staticLayout =
                StaticLayout.Builder.obtain(footer, 0, footer.length, tp, printableWidth)
                    .setAlignment(Alignment.ALIGN_CENTER)
                    .setIncludePad(false)
                    .build()
            canvas.save()
            canvas.translate(commonSettings.marginLeftPixels.toFloat(), (paintBottomResult - staticLayout.height).toFloat())
            staticLayout.draw(canvas)
            canvas.restore()
            canvas.drawLine(
                0f,
                (paintBottomResult - staticLayout.height - 2).toFloat(),
                width.toFloat(),
                (paintBottomResult - staticLayout.height - 2).toFloat(),
                tp
            )
            // The returned cursor is the footer text's top plus 2 pixels, not the rule's position.
            paintBottomResult = paintBottomResult - staticLayout.height + 2
        }
        return paintBottomResult
    }


    /**
     * Draws an optional header row with the store name on the left and the date boxed on the
     * right. It reserves the taller of the two, plus 3 pixels, and underlines the row with a
     * full-width rule. When the date is printed, a vertical divider separates the two.
     */
    private fun getTopBeforeTryPrintStoreNameAndDate(
        width: Int, printableWidth: Int, canvas: Canvas, tp: TextPaint, paintTop: Int
    ): Int {
        //сначала разместим элементы сверху
        var paintTopResult: Int = paintTop
        var printableWidthResult: Int = printableWidth

        if (fixedSettings.printStoreName || fixedSettings.printDate) {
            var headerHeight = 0
            if (fixedSettings.printDate) {
                val date = DateFormat.getDateInstance(DateFormat.SHORT).format(Date())
                tp.textSize = getTextSize(16)
                // The date box is the text's measured width plus 32 pixels of padding, and the
                // date is centred inside it.
                val dateWidth = StaticLayout.getDesiredWidth(date, tp).toInt() + 32
                val staticLayout = StaticLayout.Builder.obtain(date, 0, date.length, tp, dateWidth)
                    .setAlignment(Alignment.ALIGN_CENTER)
                    .setIncludePad(false)
                    .build()
                canvas.save()
                // Right-aligned against the right margin with a further 5-pixel gap, and 5 pixels
                // below the cursor.
                canvas.translate(
                    (width - dateWidth - commonSettings.marginRightPixels - 5).toFloat(),
                    (paintTopResult + 5).toFloat()
                )
                staticLayout.draw(canvas)
                canvas.restore()
                // The store name is then limited to the printable width minus the date box, and 5
                // more pixels are taken off in the layout below.
                printableWidthResult -= dateWidth
                // The taller of the date and store name, used to advance the top.
                headerHeight = staticLayout.height
            }
            if (fixedSettings.printStoreName) {
                tp.textSize = getTextSize(16)
                val storeName = fixedSettings.storeName ?: ""
                val staticLayout = StaticLayout.Builder.obtain(storeName, 0, storeName.length, tp, printableWidthResult - 5)
                    .setAlignment(Alignment.ALIGN_CENTER)
                    .setIncludePad(false)
                    .build()
                canvas.save()
                canvas.translate(commonSettings.marginLeftPixels.toFloat(), (paintTopResult + 5).toFloat())
                staticLayout.draw(canvas)
                canvas.restore()
                if (staticLayout.height > headerHeight) {
                    headerHeight = staticLayout.height
                }
            }
            // For example, a 20-pixel date and a 24-pixel store name starting at cursor 10 give a
            // new cursor of 10 + 24 + 3 = 37.
            paintTopResult += headerHeight + 3
            if (fixedSettings.printDate) {
                // The vertical divider runs from the top edge of the bitmap down to the horizontal
                // rule, at 4 pixels left of the reduced printable width.
                canvas.drawLine((printableWidthResult - 4).toFloat(), 0f, (printableWidthResult - 4).toFloat(), (paintTopResult + 2).toFloat(), tp)
            }
            canvas.drawLine(0f, (paintTopResult + 2).toFloat(), width.toFloat(), (paintTopResult + 2).toFloat(), tp)
        }
        return paintTopResult
    }

    /**
     * Font sizes become pixel text sizes through the common pixel converter, so labels scale with
     * the settings' resolution.
     */
    private fun getTextSize(fontSize: Int) =
        commonSettings.pixelsConverterHelper.getPixelsFromFontSize(fontSize = fontSize)

    /**
     * Used for the label's overall size and the barcode dimensions, which are all configured in
     * millimetres.
     */
    private fun getPixelsFromMM(millimeter: Float) =
        commonSettings.pixelsConverterHelper.getPixelsFromMM(millimeter)

}
