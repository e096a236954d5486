/*
 * Sends the app start to the first real screen. A version check chooses between the terminal path
 * and the store path. The store path then splits into the voice flow and the regular flow, based
 * on saved connection settings and audio permission. The splash always finishes after deciding, so
 * it does not stay in the back stack.
 */
package ru.lorvabex.evotor.restaurant

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.helpers.hasRecordAudioPermission
import ru.lorvabex.evotor.restaurant.mobile.ActivationActivity
import ru.lorvabex.evotor.restaurant.mobile.AuthorizationActivity
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceOrderActivity
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceSetupActivity

class SplashScreenActivity: AppCompatActivity() {

    /**
     * The helper is created lazily, so it is only obtained with the activity context when a
     * store-path branch reads it.
     */
    private val settingsHelper: SettingsHelper by lazy { SettingsHelper.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (SettingsHelper.isEvotorVersion()) {
            startEvotorVersion()
        } else if (SettingsHelper.isPlayVersion()) {
            startPlayVersion()
        }

        // If neither version check holds, nothing is started and this screen just closes.
        finish()
    }

    private fun startEvotorVersion() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    private fun startPlayVersion() {
        if (SettingsHelper.isVoiceVersion()) {
            startVoiceVersion()
            return
        }
        // Both the master address and the token must be saved to skip activation; if either is
        // missing, the user goes to activation.
        if (settingsHelper.mobileMasterAddress != null && settingsHelper.mobileToken != null) {
            AuthorizationActivity.start(this)
        } else {
            ActivationActivity.start(this)
        }
    }

    private fun startVoiceVersion() {
        if (settingsHelper.mobileMasterAddress != null
            && settingsHelper.mobileToken != null
            && settingsHelper.mobileUser != null
            && hasRecordAudioPermission(this)
        ) {
            // Гарсон уже авторизован и дал разрешение на запись голоса —
            // сразу на главный экран голосового режима.
            VoiceOrderActivity.start(this)
        } else {
            // Setup is reached when any of the four conditions fails, for example a saved token
            // but no audio permission.
            VoiceSetupActivity.start(this)
        }
    }

}
