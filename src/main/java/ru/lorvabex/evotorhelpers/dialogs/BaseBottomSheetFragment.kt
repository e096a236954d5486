/*
 * Base for bottom-sheet dialogs that finds who receives their result: the target fragment if it
 * implements DialogCallback, otherwise the host context, otherwise null.
 */
package ru.lorvabex.evotorhelpers.dialogs

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.lorvabex.helpers.dialogs.DialogCallback

public abstract class BaseBottomSheetFragment : BottomSheetDialogFragment() {

    protected fun getCallbackListener(): DialogCallback? {
        return (targetFragment as? DialogCallback) ?: (context as? DialogCallback)
    }

}
