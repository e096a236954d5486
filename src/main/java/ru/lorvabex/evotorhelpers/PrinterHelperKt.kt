/*
 * Kotlin extension and top-level forms of the PrinterHelper conversions, plus wrappers that make a
 * string a PrintableAlignedText, LEFT by default. JvmName fixes the Java class name for these
 * functions.
 */
@file:JvmName("PrinterHelperKt")

package ru.lorvabex.evotorhelpers

import ru.evotor.devices.commons.printer.PrinterDocument
import ru.evotor.devices.commons.printer.printable.IPrintable
import ru.lorvabex.evotor.integration.devices.PrintableAlignedText

fun Collection<IPrintable>.toEvotor(printableWidth: Int) =
        PrinterHelper.convertToEvotor(this, printableWidth)

fun PrinterDocument.toEvotor(printableWidth: Int) =
        PrinterHelper.convertToEvotor(this, printableWidth)

/**
 * Only wraps the string with its alignment; tags and padding are applied later by toEvotor.
 */
fun String.toIPrintable(align: PrintableAlignedText.Align = PrintableAlignedText.Align.LEFT)
        : IPrintable =
        PrintableAlignedText(align, this)

/**
 * Plain-function form of [String.toIPrintable].
 */
@JvmName("toIPrintableText")
fun toIPrintable(text: String, align: PrintableAlignedText.Align = PrintableAlignedText.Align.LEFT): IPrintable =
        text.toIPrintable(align)
