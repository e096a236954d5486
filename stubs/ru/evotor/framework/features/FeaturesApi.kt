// Stand-in for the Evotor SDK, written for this build: the terminal's switched-on features, from TerminalStore.
package ru.evotor.framework.features

import android.content.Context
import ru.evotor.framework.TerminalStore

object FeaturesApi {
    @JvmStatic
    fun isVat20Active(context: Context): Boolean = TerminalStore.vat20Active
}
