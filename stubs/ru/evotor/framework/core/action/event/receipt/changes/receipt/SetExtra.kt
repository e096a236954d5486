// Stand-in for the Evotor SDK, written for this build: the extra data (JSON) set on a receipt.
package ru.evotor.framework.core.action.event.receipt.changes.receipt

import android.os.Bundle
import org.json.JSONObject

class SetExtra(val extra: JSONObject?) {
    fun toBundle() = Bundle().apply { putString(KEY_EXTRA, extra?.toString()) }

    companion object {
        private const val KEY_EXTRA = "extra"

        @JvmStatic
        fun from(bundle: Bundle?): SetExtra? = bundle?.let { b -> SetExtra(b.getString(KEY_EXTRA)?.let { JSONObject(it) }) }
    }
}
