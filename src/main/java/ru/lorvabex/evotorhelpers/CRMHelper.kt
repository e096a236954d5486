/*
 * Lets a screen pick a client in an external app started with the ACTION_SELECT_CLIENT intent. The
 * caller registers a launcher with registerForActivityResult and later calls
 * startSelectClientActivity on it, and the chosen client comes back as JSON in the EXTRA_CLIENT
 * extra.
 */
package ru.lorvabex.evotorhelpers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.gson.reflect.TypeToken
import ru.lorvabex.evotorhelpers.data.Client
import ru.lorvabex.evotorhelpers.retrofit.Serializer

object CRMHelper {
    const val ACTION_SELECT_CLIENT = "ru.lorvabex.evotor.crm.ACTION_SELECT_CLIENT"
    const val EXTRA_CLIENT = "client"
    /**
     * The result is parsed whatever its result code. With no data or no extra, the JSON string is
     * null, Gson returns null for it, and onClientSelected receives null.
     */
    fun ActivityResultCaller.registerForActivityResult(
        onClientSelected: (Client?) -> Unit
    ) = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onClientSelected(Serializer.GSON.fromJson(result.data?.getStringExtra(EXTRA_CLIENT), object : TypeToken<Client>() {}.type
        ))
    }

    /**
     * If no app handles the intent, the error is swallowed, and when verbose is true an alert is
     * posted saying the client app is not installed.
     */
    fun ActivityResultLauncher<Intent>.startSelectClientActivity(context: Context, verbose: Boolean = true) {
        try {
            launch(makeCRMActivityIntent())
        } catch (e: ActivityNotFoundException) {
            if(verbose)
                LogHelper.postAlertDialog(context, "Приложение \"Покупатели\" не установлено. Невозможно выбрать клиента.")
        }
    }

    fun makeCRMActivityIntent(): Intent {
        return Intent(ACTION_SELECT_CLIENT)
    }
}
