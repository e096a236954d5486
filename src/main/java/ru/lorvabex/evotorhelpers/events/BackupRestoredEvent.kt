package ru.lorvabex.evotorhelpers.events

import android.content.IntentFilter
import ru.lorvabex.helpers.events.Event

/**
 * Sent through LocalBroadcastManager once a restore attempt has finished, successful or not.
 */
class BackupRestoredEvent : Event(action = ACTION) {

    companion object {
        /**
         * The simple class name is the broadcast action; INTENT_FILTER matches only it.
         */
        val ACTION = BackupRestoredEvent::class.java.simpleName
        val INTENT_FILTER = IntentFilter(ACTION)
    }
}
