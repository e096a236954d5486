// Stand-in for the Evotor SDK, written for this build: a document sent to a printer.
package ru.evotor.devices.commons.printer

import ru.evotor.devices.commons.printer.printable.IPrintable

class PrinterDocument(vararg printables: IPrintable?) {
    /** The printables, with the empty (null) ones left out. */
    val printables: Array<IPrintable> = printables.filterNotNull().toTypedArray()

    /** The document as text: one line per printable. */
    fun toText(): String = printables.joinToString("\n") { it.toString() }
}
