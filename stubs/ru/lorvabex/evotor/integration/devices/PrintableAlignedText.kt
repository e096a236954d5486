// Stand-in for the maker's printer integration library (ru.lorvabex.evotor.integration), written for this build: text printed with an alignment.
package ru.lorvabex.evotor.integration.devices

import ru.evotor.devices.commons.printer.printable.PrintableText

class PrintableAlignedText(val align: Align, text: String) : PrintableText(text) {
    enum class Align { LEFT, CENTER, RIGHT }
}
