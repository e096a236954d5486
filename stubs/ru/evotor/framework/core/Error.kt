// Stand-in for the Evotor SDK, written for this build: an error a terminal command answers with.
package ru.evotor.framework.core

import android.os.Bundle

class Error(val code: Int, val message: String, val data: Bundle? = null)

class IntegrationException(message: String) : Exception(message)

/** Receives the answer of a command. */
fun interface IntegrationManagerCallback {
    fun run(future: IntegrationManagerFuture)
}
