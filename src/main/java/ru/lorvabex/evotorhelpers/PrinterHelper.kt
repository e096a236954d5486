/*
 * Converts this code's printer markup into items the Evotor devices API can print: plain strings,
 * and text blocks whose prefix is a "<!…>" tag. Both public convertToEvotor overloads send every
 * PrintableText through the private converter. That converter turns the delimiter into dashes,
 * expands "<!LR>" blocks with alignLeftRight, and renders any other tagged text into a bitmap. The
 * results are then filtered by exact class, and PrintableAlignedText is padded to symbolWidth
 * columns. The object keeps no mutable state, and both device widths are constants.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import kotlin.jvm.JvmStatic

import ru.evotor.devices.commons.printer.PrinterDocument
import ru.evotor.devices.commons.printer.printable.IPrintable
import ru.evotor.devices.commons.printer.printable.PrintableBarcode
import ru.evotor.devices.commons.printer.printable.PrintableImage
import ru.evotor.devices.commons.printer.printable.PrintableText
import ru.evotor.devices.commons.services.IPrinterServiceWrapper
import ru.lorvabex.evotor.integration.devices.PrintableAlignedText

object PrinterHelper {

    /**
     * Строка-разделитель в формате devices API
     */
    val DELIMITER: PrintableText = PrintableText("<!->")

    val PRINT_LIMIT = 1000

    /**
     * Выравнивание строки по центру в пределах оговоренного размера.
     */
    @JvmStatic
    fun alignCenter(text: String, maxLength: Int): String {
        // Left padding is half the free space, rounded down, and no right padding is added. For
        // example, "abc" with maxLength 10 gives prebuffer 3, format width 6 and the result "
        // abc".
        val prebuffer = (maxLength - text.length) / 2
        return "%1$${text.length + prebuffer}s".format(text)
    }

    /**
     * Pads on the left up to maxLength; text that is already as long or longer comes back
     * unchanged and is never truncated.
     */
    @JvmStatic
    fun alignRight(text: String, maxLength: Int): String = "%1$${maxLength}s".format(text)

    /**
     * Фрагмент сплошного разделителя длиной [count].
     * [`val`] элемент повторения длиной 1 символ
     */
    @JvmStatic
    fun getDelimiter(`val`: String, count: Int) = `val`.repeat(count)

    /**
     * Выравнивание строки _left_ по левому краю,
     * а _right_ – по правому
     */
    @JvmStatic
    fun alignLeftRight(left: String, right: String, maxLength: Int): String {
        // When both fit, right is padded to the width that remains: "Sum" and "100" with maxLength
        // 10 give "Sum" + "    100", exactly 10 characters. Otherwise right moves to a second
        // line, after CRLF, and is right-aligned there.
        return if (left.length + right.length <= maxLength)
            left + right.padStart(maxLength - left.length)
        else
            "$left\r\n${alignRight(right, maxLength)}"
        // возможно стоит обрабатывать крайний случай, когда даже 2 строки
        // не помещаются
    }

    /**
     * Правое выравнивание для евотора
     * <!LR> (строка) выравнивает последующий текст по размеру панели
     * таким образом, чтобы _left_ был слева, а _right_ – по правой стороне.
     * При этом проблема в необходимости автовыравнивания
     * (а значит и в предварительном определении ширины) – евотор не может сам
     * @see [alignLeftRight]
     */
    @JvmStatic
    fun alignLeftRight(left: String, right: String): PrintableText {
        // The private converter expands this block only when text.lines() yields exactly three
        // lines, so left and right must not contain line breaks; the width is supplied there as
        // symbolWidth.
        return PrintableText("<!LR>\r\n$left\r\n$right")
    }

    /**
     * Преобразование текстовых строк из принтер-совместимой ручной разметки,
     * в разметку, понимаемую драйвером принтера, со всеми вытекающими ограничениями
     */
    @JvmStatic
    fun convertToEvotor(printables: Collection<IPrintable>, symbolWidth: Int): Collection<IPrintable> {
        return printables.mapNotNull {
            var iPrintable = it
            // Every PrintableText, PrintableAlignedText included, goes through the private
            // converter first, so tags are resolved before the class check; mapNotNull then drops
            // null results and keeps the order of the rest.
            if (iPrintable is PrintableText)
                iPrintable = convertToEvotor(iPrintable, symbolWidth)
            // These are exact javaClass comparisons, not is-checks, so any other IPrintable type
            // or PrintableText subclass falls to else and is removed.
            when {
                iPrintable.javaClass == PrintableText::class.java -> iPrintable
                iPrintable.javaClass == PrintableBarcode::class.java -> iPrintable
                iPrintable.javaClass == PrintableImage::class.java -> iPrintable
                iPrintable.javaClass == PrintableAlignedText::class.java -> {
                    val alignedIPrintable = iPrintable as PrintableAlignedText

                    var text = alignedIPrintable.text
                    // Strips a leading tag up to the first '>'. If there is no '>', indexOf
                    // returns -1 and substring(0) keeps the whole text.
                    if (text.startsWith("<!")) {
                        val closeTagIndex = alignedIPrintable.text.indexOf('>')
                        text = alignedIPrintable.text.substring(closeTagIndex + 1)
                    } else
                        text = alignedIPrintable.text

                    // CENTER and RIGHT are padded to symbolWidth columns and become plain
                    // PrintableText, and LEFT passes the text through. Any other value drops the
                    // item.
                    when (alignedIPrintable.align) {
                        PrintableAlignedText.Align.CENTER -> PrintableText(PrinterHelper.alignCenter(text, symbolWidth))
                        PrintableAlignedText.Align.RIGHT -> PrintableText(PrinterHelper.alignRight(text, symbolWidth))
                        PrintableAlignedText.Align.LEFT -> PrintableText(text)
                        else -> null
                    }
                }
                else -> null
            }
        }
    }

    @JvmStatic
    fun convertToEvotor(document: PrinterDocument, symbolWidth: Int): PrinterDocument {
        // Builds a new document from the converted list through a vararg spread, leaving the input
        // document untouched.
        return PrinterDocument(*convertToEvotor(document.printables.toList(), symbolWidth)
                .toTypedArray()
        )
    }

    /**
     *  Отправка пустого документа на печать; ошибки игнорируются
     */
    fun waitUntilEvotorIsFree(printer: IPrinterServiceWrapper) {
        try {
            // The call returns once printDocument returns or throws, and every Exception is
            // swallowed, so the caller gets no failure signal.
            printer.printDocument(-1, PrinterDocument(null))
        } catch (ignore: Exception) {
        }
    }

    /**
     * Преобразование от более высокоуровневой разметки для принтеров,
     * основанной единственно на текстовых блоках <!теги>text,
     * в разметку драйвера евотора, со всеми вытекающими последствиями.
     */
    private fun convertToEvotor(printableText: PrintableText, symbolWidth: Int): IPrintable {
        val text = printableText.text
        // The delimiter must be checked before the generic tag branch, which would otherwise
        // render "<!->" as an empty image. With symbolWidth 32, this branch gives 32 dashes.
        return if (text == DELIMITER.text) {
            PrintableText("-".repeat(symbolWidth))
        } else if (text.startsWith("<!LR>")
                && text.lines().size == 3) {
            PrintableText(PrinterHelper.alignLeftRight(text.lines()[1], text.lines()[2], symbolWidth))
        } else if (!text.startsWith("<!")
                && printableText !is PrintableAlignedText) {
            printableText
        } else if (!text.startsWith("<!")) {
            printableText
        } else if (!text.contains(">")) {
            printableText
        } else {
            // The tags are everything up to and including the first '>', and the value is the
            // rest: "<!eh3>Total" gives tags "<!eh3>" and value "Total".
            val tagline = text.indexOf('>') + 1
            val tags = text.substring(0, tagline)
            val value = text.substring(tagline, text.length)
            var alignment = Layout.Alignment.ALIGN_NORMAL
            if (printableText is PrintableAlignedText) alignment = when (printableText.align) {
                PrintableAlignedText.Align.LEFT -> Layout.Alignment.ALIGN_NORMAL
                PrintableAlignedText.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
                PrintableAlignedText.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
                else -> Layout.Alignment.ALIGN_NORMAL
            }

            val paint = TextPaint()
            paint.textSize = 24f
            paint.color = Color.BLACK

            // The letters are searched across the whole tag segment. 's' halves the base size from
            // 24 to 12 before any h scaling, 'e' selects bold and 'u' underlines.
            if (tags.indexOf('s') != -1) {
                paint.textSize = paint.textSize / 2
            }
            if (tags.indexOf('e') != -1) {
                paint.typeface = Typeface.DEFAULT_BOLD
            }
            if (tags.indexOf('u') != -1) {
                paint.isUnderlineText = true
            }
            // Takes the first 'h' and the character after it. A digit from 1 to 8 is used as is,
            // and anything else, including the closing '>', gives 2; with no 'h', h stays null.
            // The w lookup works the same way.
            val h = """h.?""".toRegex().find(tags)?.value?.let {
                it.substring(1, 2).toIntOrNull()?.takeIf { it in 1..8 } ?: 2
            }
            val w = """w.?""".toRegex().find(tags)?.value?.let {
                it.substring(1, 2).toIntOrNull()?.takeIf { it in 1..8 } ?: 2
            }

            when {
                // "<!h3w1>" gives size 72 and horizontal scale 1/3. With h alone the scale is 1/h,
                // so "<!h2>" gives size 48 and scale 0.5. With w alone, glyphs are stretched by w
                // at the base size.
                h != null && w != null -> {
                    paint.textSize = paint.textSize * h.toFloat()
                    paint.textScaleX = w.toFloat() / h.toFloat()
                }
                h != null -> {
                    paint.textSize = paint.textSize * h.toFloat()
                    paint.textScaleX = 1f / h.toFloat()
                }
                w != null -> {
                    paint.textScaleX = w.toFloat()
                }
            }


            val pixelWidth = PrinterHelper.getPixelWidth(null)
            val textLayout = StaticLayout(value, paint, pixelWidth, alignment, 1f, 0f, false)
            val h1 = textLayout.height
            val image = Bitmap.createBitmap(pixelWidth, h1, Bitmap.Config.RGB_565)
            val canvas = Canvas(image)
            // A new RGB_565 bitmap starts with zero-valued pixels, which show as black because
            // there is no alpha, so it is filled white before the black text is drawn.
            canvas.drawColor(Color.WHITE)
            canvas.save()
            canvas.translate(((pixelWidth - textLayout.width) / 2).toFloat(), 0f)
            textLayout.draw(canvas)
            canvas.restore()
            PrintableImage(image)
        }
    }

    /**
     * Ширина области печати в пикселях.
     *
     * @param context в настоящее время использоваться не будет
     */
    @Deprecated("Необходимо получать динамически")
    @JvmStatic
    fun getPixelWidth(context: Context?): Int {
        // A constant that ignores context; it sets the layout and bitmap width for every piece of
        // tagged text rendered above.
        return 336
    }

    /**
     * Количество активных позиций ASCII для печати
     *
     * @param context в настоящее время использоваться не будет
     */
    @Deprecated("Необходимо получать динамически")
    @JvmStatic
    fun getPrintWidth(context: Context): Int {
        // A constant; unlike getPixelWidth, the parameter is non-null, so Java callers must still
        // pass a Context.
        return 32
    }
}
