/*
 * Contract for designer views: each converts its settings to and from a string-keyed map and
 * supplies its own settings panel.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.designer

import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.views.settings.SettingsView

interface IDesignerView {
    fun serialize(converter: PixelsConverterHelper): Map<String, Any>
    fun deserialize(data: Map<String, Any>, converter: PixelsConverterHelper)
    val settingsView: SettingsView
}
