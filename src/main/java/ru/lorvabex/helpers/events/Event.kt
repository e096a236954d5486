package ru.lorvabex.helpers.events

import android.content.Intent
import android.os.Bundle

/**
 * Base of the app's broadcast events: the action names the event, toBundle carries its data.
 */
open class Event(val action: String) {

    /**
     * Events with data override this; the base event sends only its action.
     */
    open fun toBundle(): Bundle = Bundle()

    fun toIntent(): Intent = Intent(action).putExtras(toBundle())
}
