/*
 * Holds the FixedLayoutSettings instance shared by settings screens scoped to the same activity.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.fixed

import androidx.lifecycle.ViewModel
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.FixedLayoutSettings

class FixedSettingsViewModel : ViewModel() {
	var fixedSettings: FixedLayoutSettings = FixedLayoutSettings()
}
