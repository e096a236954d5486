// Stand-in for the Evotor SDK, written for this build: printables to add at a place of a printed receipt.
package ru.evotor.framework.core.action.event.receipt.changes.receipt.print_extra

import ru.evotor.devices.commons.printer.printable.IPrintable
import ru.evotor.framework.receipt.print_extras.PrintExtraPlace

class SetPrintExtra(val printPlace: PrintExtraPlace, val printables: Array<IPrintable>)
