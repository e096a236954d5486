/*
 * Wraps a single show or hide flag for the external order menu in an event that can be written to
 * a Bundle and read back from an Intent.
 */
package ru.lorvabex.evotor.restaurant.events

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import ru.lorvabex.helpers.events.Event

class ShowExternalOrderMenuEvent(val isShow: Boolean) : Event(ACTION) {

    companion object {

        val ACTION = "ShowExternalOrderMenuEvent"
        private const val KEY_SETTING_SHOW_EXTERNAL_ORDER = "show_external_order"

        fun from(intent: Intent): ShowExternalOrderMenuEvent? {
            // Intents with another action give null. A missing extra decodes as isShow = false.
            return if (ACTION != intent.action) null else
                ShowExternalOrderMenuEvent(intent.getBooleanExtra(
                    KEY_SETTING_SHOW_EXTERNAL_ORDER,
                    false
                ))
        }

        val INTENT_FILTER = IntentFilter(ACTION)
    }

    override fun toBundle(): Bundle {
        // Starts from an empty Bundle rather than super.toBundle(), so only the flag is written.
        return Bundle().apply {
            putBoolean(KEY_SETTING_SHOW_EXTERNAL_ORDER, isShow)
        }
    }
}
