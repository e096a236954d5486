/*
 * Shows and edits the voice-input settings: the selected mobile user with an admin badge, the
 * microphone permission status, and the offline-recognition preference. Calls to
 * renderCurrentState come from onCreate, onResume, a setup result other than OK, and the
 * permission result; it rereads SettingsHelper and the permission and refreshes the views.
 * Changing the user or the server runs VoiceSetupActivity through setupLauncher; a server change
 * first needs a confirmed yes/no dialog and clears the stored server state. The microphone button
 * either asks for the permission or, once a request in this session was refused with no rationale,
 * opens the app's system settings page.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.databinding.ActivityVoiceSettingsBinding
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.helpers.hasRecordAudioPermission
import ru.lorvabex.evotorhelpers.getFullName
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

class VoiceSettingsActivity : AppCompatActivity(), DialogCallback {

    private val settingsHelper by lazy { SettingsHelper(this) }

    private lateinit var binding: ActivityVoiceSettingsBinding

    /**
     * Set only by requestMicrophonePermission and not written to the saved state, so after the
     * activity is recreated the button asks for the permission again instead of going straight to
     * system settings.
     */
    private var microphonePermissionRequestedInSession = false

    /**
     * Registered as a property initializer because launchers must be registered before the
     * activity is started. An OK result closes this screen as well; any other result, including a
     * cancel, only refreshes the views.
     */
    private val setupLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            renderCurrentState()
        }
    }

    /**
     * The granted flag is ignored because renderMicrophoneState queries the permission itself.
     */
    private val microphonePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        renderCurrentState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVoiceSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.buttonClose.setOnClickListener {
            finish()
        }

        binding.buttonChangeUser.setOnClickListener {
            launchSetup("change_user")
        }

        binding.buttonChangeServer.setOnClickListener {
            YesNoDialogFragment.newInstance(
                title = getString(R.string.fun_voice_change_server_title),
                message = getString(R.string.fun_voice_change_server_message),
                positiveButtonText = getString(R.string.yes),
                negativeButtonText = getString(R.string.cancel)
            ).show(supportFragmentManager, TAG_CHANGE_SERVER)
        }

        binding.buttonConfigureMicrophone.setOnClickListener {
            handleMicrophoneAction()
        }

        binding.buttonConfigureProductSynonyms.setOnClickListener {
            openProductSynonyms()
        }

        // Each toggle is written straight to SettingsHelper, with no save step.
        binding.switchPreferOfflineRecognition.setOnCheckedChangeListener { _, isChecked ->
            settingsHelper.preferOfflineSpeechRecognizer = isChecked
        }

        renderCurrentState()
    }

    override fun onResume() {
        super.onResume()
        renderCurrentState()
    }

    /**
     * Only the server-change dialog is handled here; a cancel or any other non-OK result changes
     * nothing.
     */
    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (fragment.tag) {
            TAG_CHANGE_SERVER -> {
                // Server state is cleared before setup starts, and setup runs in the "default"
                // flow mode, while a user change uses "change_user".
                settingsHelper.clearMobileServerState()
                launchSetup()
            }
        }
    }

    private fun renderCurrentState() {
        renderCurrentUser()
        renderMicrophoneState()
        renderRecognitionMode()
    }

    private fun renderCurrentUser() {
        val mobileUser = settingsHelper.mobileUser
        binding.textCurrentUserValue.text = mobileUser?.getFullName()
            ?: getString(R.string.not_selected)
        // The badge needs both a selected user and isAdmin, so an isAdmin value left over with no
        // user selected stays hidden.
        binding.textAdminBadge.visibility = if (mobileUser != null && settingsHelper.isAdmin) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun renderMicrophoneState() {
        val hasPermission = hasRecordAudioPermission()
        val shouldOpenSettings = shouldOpenMicrophoneSettings()

        binding.textMicrophoneStatus.text = getString(
            if (hasPermission) {
                R.string.fun_voice_settings_microphone_granted
            } else {
                R.string.fun_voice_settings_microphone_missing
            }
        )

        // A missing permission that is not blocked shows the same description as a granted one;
        // only the blocked case gets its own text.
        binding.textMicrophoneDescription.text = getString(
            when {
                hasPermission -> R.string.fun_voice_settings_microphone_description
                shouldOpenSettings -> R.string.fun_voice_settings_microphone_blocked
                else -> R.string.fun_voice_settings_microphone_description
            }
        )

        // The button is hidden once the permission is granted, so handleMicrophoneAction runs only
        // while it is missing.
        binding.buttonConfigureMicrophone.visibility = if (hasPermission) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private fun renderRecognitionMode() {
        val preferOfflineRecognition = settingsHelper.preferOfflineSpeechRecognizer
        // The switch is touched only when it differs, because setting isChecked fires the
        // listener, which then writes back the value just read.
        if (binding.switchPreferOfflineRecognition.isChecked != preferOfflineRecognition) {
            binding.switchPreferOfflineRecognition.isChecked = preferOfflineRecognition
        }
    }

    private fun handleMicrophoneAction() {
        if (shouldOpenMicrophoneSettings()) {
            openAppSettings()
        } else {
            requestMicrophonePermission()
        }
    }

    private fun requestMicrophonePermission() {
        microphonePermissionRequestedInSession = true
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Permission was already requested and denied without a rationale, so only system settings can grant it
    private fun shouldOpenMicrophoneSettings(): Boolean {
        // Example: on the first tap the session flag is false, so the permission is requested.
        // After a plain denial the rationale is true and the next tap asks again. After a denial
        // with the rationale false, the next tap opens settings.
        return microphonePermissionRequestedInSession &&
                !hasRecordAudioPermission() &&
                !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
    }

    private fun openAppSettings() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            )
        )
    }

    private fun openProductSynonyms() {
        startActivity(VoiceProductSynonymsActivity.createIntent(this))
    }

    private fun launchSetup(flowMode: String = "default") {
        setupLauncher.launch(
            VoiceSetupActivity.createIntent(
                context = this,
                returnResult = true,
                flowMode = flowMode
            )
        )
    }

    /**
     * Every close through finish, including the close button and an OK setup result, reports
     * RESULT_OK. The start helper uses startActivity, so its caller receives no result.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    companion object {
        private const val TAG_CHANGE_SERVER = "TAG_CHANGE_SERVER"

        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, VoiceSettingsActivity::class.java))
        }
    }
}
