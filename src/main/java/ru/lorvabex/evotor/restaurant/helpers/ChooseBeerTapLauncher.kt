/*
 * Wraps ChooseBeerTapHelper as an ActivityResultContract that takes no input and yields the chosen
 * Position. createIntent may throw when the Alkogol app is not set up.
 */
package ru.lorvabex.evotor.restaurant.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import kotlin.Result
import ru.evotor.framework.receipt.Position

class ChooseBeerTapLauncher : ActivityResultContract<Unit, Result<Position?>>() {
    override fun createIntent(context: Context, input: Unit): Intent {
        return ChooseBeerTapHelper.getIntent(context)
    }

    /**
     * Any non-OK code becomes success(null), the same as OK without a position. A caller therefore
     * sees a cancel only as a null value.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Result<Position?> {
        return if (resultCode == Activity.RESULT_OK) {
            ChooseBeerTapHelper.getPositionFromIntent(intent)
        } else {
            Result.success(null)
        }
    }
}
