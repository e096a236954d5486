/*
 * Contract through which dialogs report a result code and intent.
 */
package ru.lorvabex.helpers.dialogs

import android.content.Intent
import androidx.fragment.app.Fragment

interface DialogCallback {
    fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent)
}
