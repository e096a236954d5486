// Stand-in for the Evotor SDK, written for this build: the base of the app's screens the terminal opens for an action; they answer with setIntegrationResult.
package ru.evotor.framework.core

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.evotor.framework.core.action.event.receipt.payment.combined.result.IntegrationResult

open class IntegrationAppCompatActivity : AppCompatActivity() {

    /** The answer given, kept until the screen finishes. */
    var integrationResult: Bundle? = null
        private set

    fun setIntegrationResult(result: IntegrationResult?) {
        integrationResult = result?.toBundle()
        setResult(RESULT_OK, Intent().apply { integrationResult?.let { putExtras(it) } })
    }
}
