/*
 * Bundles one label's common, fixed and custom settings under a string identifier, which is a
 * random UUID by default, along with a mutable mode of base or custom.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings

import java.util.UUID

class LayoutRenderSettings(val uuid: String = UUID.randomUUID().toString(),
                              val commonSettings: CommonLayoutSettings = CommonLayoutSettings(),
                              val fixedSettings: FixedLayoutSettings = FixedLayoutSettings(),
                              val customSettings: CustomLayoutSettings = CustomLayoutSettings(),
                              var mode: Mode = Mode.base) {

    enum class Mode {base, custom}

}
