/*
 * Holds the custom label layout and extended-mode flag, shared at activity scope between
 * fragments.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.custom

import androidx.lifecycle.ViewModel
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CustomLayoutSettings

class CustomSettingsViewModel: ViewModel() {
    var isExtendedMode: Boolean = false
    var customSettings = CustomLayoutSettings()
}
