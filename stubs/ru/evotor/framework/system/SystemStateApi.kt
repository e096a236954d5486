// Stand-in for the Evotor SDK, written for this build: the terminal's session state, from TerminalStore.
package ru.evotor.framework.system

import android.content.Context
import ru.evotor.framework.TerminalStore

object SystemStateApi {
    @JvmStatic
    fun isSessionOpened(context: Context): Boolean? = TerminalStore.sessionOpened

    @JvmStatic
    fun getLastSessionNumber(context: Context): Long? = TerminalStore.lastSessionNumber
}
