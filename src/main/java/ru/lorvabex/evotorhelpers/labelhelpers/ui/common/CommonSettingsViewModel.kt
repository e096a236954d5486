/*
 * Holds the label settings and a flag for editing the label size, shared by an activity's
 * fragments.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.common

import androidx.lifecycle.ViewModel
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CommonLayoutSettings

class CommonSettingsViewModel : ViewModel() {
    var commonSettings: CommonLayoutSettings = CommonLayoutSettings()
    var isLabelSizeEnabled: Boolean = true
}
