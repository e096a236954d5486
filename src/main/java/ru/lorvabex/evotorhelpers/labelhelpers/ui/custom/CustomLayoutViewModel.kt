package ru.lorvabex.evotorhelpers.labelhelpers.ui.custom

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CommonLayoutSettings
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CustomLayoutSettings

/**
 * Holds extended mode as LiveData, so observers are notified on change.
 */
class CustomLayoutViewModel: ViewModel() {
    val isExtendedMode = MutableLiveData(false)
    var commonSettings = CommonLayoutSettings()
    var customSettings = CustomLayoutSettings()
    /** Set once the launch extras are read, so a recreated activity keeps the edits made here. */
    var isLoaded = false
}
