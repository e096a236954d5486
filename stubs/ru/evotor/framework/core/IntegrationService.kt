// Stand-in for the Evotor SDK, written for this build: the base of the app's services the terminal sends its actions to.
package ru.evotor.framework.core

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import ru.evotor.framework.core.action.processor.ActionProcessor

abstract class IntegrationService : Service() {

    private val processors by lazy { createProcessors() }

    protected abstract fun createProcessors(): Map<String, ActionProcessor>

    /** Passes an action from the terminal to its processor; false when no processor takes it. */
    fun processAction(action: String, bundle: Bundle?, callback: ActionProcessor.Callback): Boolean {
        val processor = processors[action] ?: return false
        processor.process(action, bundle, callback)
        return true
    }

    inner class LocalBinder : Binder() {
        val service: IntegrationService get() = this@IntegrationService
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()
}
