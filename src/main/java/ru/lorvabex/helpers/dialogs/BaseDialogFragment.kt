/*
 * Base dialog that finds a result listener when attached, taking a callback set earlier, otherwise
 * the target fragment, otherwise the host context.
 */
package ru.lorvabex.helpers.dialogs

import android.content.Context
import androidx.appcompat.app.AppCompatDialogFragment

abstract class BaseDialogFragment : AppCompatDialogFragment() {
    protected var callbackListener: DialogCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Returning early keeps a listener already given through setCallback from being replaced.
        if (callbackListener != null) return
        callbackListener = (targetFragment as? DialogCallback) ?: (context as? DialogCallback)
    }

    @Deprecated("")
    fun setCallback(callback: DialogCallback) {
        callbackListener = callback
    }
}
