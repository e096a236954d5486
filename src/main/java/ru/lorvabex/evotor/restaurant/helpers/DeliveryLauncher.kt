/*
 * Contract that starts delivery processing for an Input and maps the activity's result code onto
 * DeliveryProcessingResult.
 */
package ru.lorvabex.evotor.restaurant.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class DeliveryLauncher : ActivityResultContract<Input, DeliveryProcessingResult>() {

    override fun createIntent(context: Context, input: Input) =
        DeliveryHelper.getIntent(input)

    /**
     * Codes other than OK and CANCELED become Failure. It uses the error_message extra, or the
     * default text when the intent or extra is absent. For example, RESULT_FIRST_USER with no
     * intent gives Failure("Ошибка обработки заказа").
     */
    override fun parseResult(resultCode: Int, intent: Intent?) =
        when (resultCode) {
            Activity.RESULT_OK -> DeliveryProcessingResult.Success
            Activity.RESULT_CANCELED -> DeliveryProcessingResult.Canceled
            else -> DeliveryProcessingResult.Failure(
                intent?.getStringExtra("error_message")
                    ?: "Ошибка обработки заказа"
            )
        }
}
