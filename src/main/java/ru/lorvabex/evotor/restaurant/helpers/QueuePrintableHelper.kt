package ru.lorvabex.evotor.restaurant.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import ru.evotor.devices.commons.printer.printable.IPrintable
import ru.evotor.devices.commons.printer.printable.PrintableImage

/**
 * The queue number printed large, for the kitchen ticket and the sell receipt.
 */
object QueuePrintableHelper {

    /** Printable width of the receipt printer in pixels. */
    private const val WIDTH_PX = 384

    /** The queue number drawn as an image: a caption and the number in large bold digits. */
    fun renderQueueImage(queueNumber: Int): Array<IPrintable> {
        val caption = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; textSize = 28f; textAlign = Paint.Align.CENTER
        }
        val number = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; textSize = 120f; textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        val height = 180
        // The bitmap is 384 px wide and 180 px tall. It is filled white before any text is drawn,
        // so the printer gets black text on white.
        val image = Bitmap.createBitmap(WIDTH_PX, height, Bitmap.Config.RGB_565)
        Canvas(image).apply {
            drawColor(Color.WHITE)
            drawText("Номер в очереди", WIDTH_PX / 2f, 36f, caption)
            // y is the text baseline: the caption sits at 36 and the number at 180 - 20 = 160.
            // With CENTER alignment, x = 192 centres both.
            drawText(queueNumber.toString(), WIDTH_PX / 2f, height - 20f, number)
        }
        return arrayOf(PrintableImage(image))
    }

    /** The big headline of the kitchen ticket: the queue number, or the order number without one. */
    fun buildBigQueueHeadline(queueNumber: Int?, orderNumber: Long): String =
        queueNumber?.let { "ОЧЕРЕДЬ № $it" } ?: "ЗАКАЗ № $orderNumber"
}
