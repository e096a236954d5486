// Stand-in for the Evotor SDK, written for this build: the base of the processors of the terminal's actions.
package ru.evotor.framework.core.action.processor

import android.os.Bundle

abstract class ActionProcessor {

    /** How a processor answers the terminal. */
    interface Callback {
        fun skip()
        fun onResult(result: Bundle?)
    }

    abstract fun process(action: String, bundle: Bundle?, callback: Callback)
}
