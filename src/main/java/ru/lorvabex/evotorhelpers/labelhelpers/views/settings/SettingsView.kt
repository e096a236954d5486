/*
 * A base FrameLayout for property panels. Each panel is bound to one designer view through init,
 * keeps an extended-mode flag, and copies its edits back to that view in save.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper

abstract class SettingsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    abstract fun init(view: View, converter: PixelsConverterHelper)

    abstract fun isExtendedMode(): Boolean

    abstract fun setExtendedMode(extended: Boolean)

    abstract fun save()
}
