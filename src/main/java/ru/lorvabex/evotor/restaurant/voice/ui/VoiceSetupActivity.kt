/*
 * Runs the voice ordering setup as a chain of steps: get microphone permission, make sure the
 * device is activated against a mobile server through ActivationActivity, list that server's
 * users, authorize the chosen user (after a PIN check if the server requires one), load voice
 * settings, then finish. The flags below coordinate the two result launchers, onResume and the
 * dialogs so each step starts once. Answers from the fragment dialogs come back through
 * onDialogResult, routed by fragment tag. finishFlow either returns RESULT_OK to the caller or
 * opens VoiceOrderActivity.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.gson.reflect.TypeToken
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.databinding.ActivityVoiceSetupBinding
import ru.lorvabex.evotor.restaurant.helpers.PinHelper
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.helpers.hasRecordAudioPermission
import ru.lorvabex.evotor.restaurant.mobile.ActivationActivity
import ru.lorvabex.evotor.restaurant.mobile.MobileRecoveryAction
import ru.lorvabex.evotor.restaurant.mobile.getPositiveButtonText
import ru.lorvabex.evotor.restaurant.mobile.net.ApiException
import ru.lorvabex.evotor.restaurant.mobile.net.MobileClientHelper
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.InputDialogFragment
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment
import ru.lorvabex.helpers.toDebugString

/**
 * Implements DialogCallback to receive YesNoDialogFragment and InputDialogFragment answers, and
 * the adapter listener to receive taps on user rows.
 */
class VoiceSetupActivity : AppCompatActivity(), DialogCallback, VoiceUsersAdapter.Listener {

    companion object {

        private const val EXTRA_RETURN_RESULT = "EXTRA_RETURN_RESULT"
        private const val EXTRA_FLOW_MODE = "EXTRA_FLOW_MODE"
        const val FLOW_MODE_DEFAULT = "default"
        /**
         * Change-user mode shows the user list even when a user is already saved, and skips the
         * shortcut that finishes a recreated activity.
         */
        const val FLOW_MODE_CHANGE_USER = "change_user"

        private const val TAG_CHANGE_SERVER = "TAG_CHANGE_SERVER"
        private const val TAG_VERIFY = "TAG_VERIFY"
        private const val TAG_RETRY = "TAG_RETRY"

        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        /**
         * With returnResult true, finishFlow and every cancel path set a result for the caller
         * instead of opening VoiceOrderActivity; start uses the defaults.
         */
        fun createIntent(
            context: Context,
            returnResult: Boolean = false,
            flowMode: String = FLOW_MODE_DEFAULT
        ): Intent {
            return Intent(context, VoiceSetupActivity::class.java)
                .putExtra(EXTRA_RETURN_RESULT, returnResult)
                .putExtra(EXTRA_FLOW_MODE, flowMode)
        }
    }

    private lateinit var binding: ActivityVoiceSetupBinding
    private val settingsHelper by lazy { SettingsHelper(this) }
    private val adapter by lazy { VoiceUsersAdapter(this) }

    /**
     * Stops startActivation from launching ActivationActivity twice; it is cleared only in the
     * activation result callback.
     */
    private var activationInProgress = false
    /**
     * Makes continueFlow run at most once per instance, because onCreate, onResume and the
     * permission callback can all try to start it.
     */
    private var setupFlowStarted = false
    /**
     * True while the system permission prompt is open, so onResume, which also runs when that
     * prompt closes, does not show the recovery dialog over it.
     */
    private var microphonePermissionRequestInFlight = false
    /**
     * Lets shouldOpenMicrophoneSettings tell "never asked" apart from "permanently denied", since
     * the rationale check returns false in both cases.
     */
    private var microphonePermissionRequestedInSession = false
    private var permissionRecoveryDialog: AlertDialog? = null

    /**
     * A successful activation continues to the user list. Any other code, for example
     * RESULT_CANCELED when the user backs out, is passed on to a result-expecting caller, and the
     * activity closes.
     */
    private val activationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        activationInProgress = false
        if (result.resultCode == Activity.RESULT_OK) {
            runWithAudioPermission {
                loadUsers()
            }
            return@registerForActivityResult
        }

        if (shouldReturnResult()) {
            setResult(result.resultCode)
        }
        finish()
    }

    /**
     * A denial leads to the recovery dialog, which either asks again or sends the user to app
     * settings.
     */
    private val microphonePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        microphonePermissionRequestInFlight = false
        if (granted) {
            permissionRecoveryDialog?.dismiss()
            continueAfterPermissionGranted()
        } else {
            showPermissionRecoveryDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVoiceSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        binding.swipeRefresh.setOnRefreshListener(::loadUsers)
        binding.buttonChangeServer.setOnClickListener {
            YesNoDialogFragment.newInstance(
                getString(R.string.fun_voice_change_server_title),
                getString(R.string.fun_voice_change_server_message),
                getString(R.string.yes),
                getString(R.string.cancel)
            ).show(supportFragmentManager, TAG_CHANGE_SERVER)
        }

        // A recreated activity (non-null savedInstanceState) in default mode with activation and a
        // saved user counts as done and finishes at once. In every other case the flow starts from
        // continueFlow.
        if (hasRecordAudioPermission(this)) {
            if (savedInstanceState == null || shouldForceSetupFlow() || !hasServerActivation() || settingsHelper.mobileUser == null) {
                continueAfterPermissionGranted()
            } else {
                finishFlow()
            }
            return
        }

        // Only a fresh start asks for permission directly; after recreation onResume shows the
        // recovery dialog instead.
        if (savedInstanceState == null) {
            requestMicrophonePermission()
        }
    }

    override fun onResume() {
        super.onResume()
        // Also covers a return from app settings: if the user granted the microphone there, the
        // flow starts now.
        if (hasRecordAudioPermission(this) && !setupFlowStarted) {
            permissionRecoveryDialog?.dismiss()
            continueAfterPermissionGranted()
        } else if (!hasRecordAudioPermission(this) && !setupFlowStarted && !microphonePermissionRequestInFlight) {
            showPermissionRecoveryDialog()
        }
    }

    override fun onDestroy() {
        permissionRecoveryDialog?.dismiss()
        permissionRecoveryDialog = null
        super.onDestroy()
    }

    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        // Cancel or "no" answers and untagged fragments are ignored, so closing the PIN dialog
        // simply leaves the list on screen.
        if (resultCode != Activity.RESULT_OK) return
        when (fragment.tag ?: return) {
            TAG_CHANGE_SERVER -> changeServer()
            TAG_VERIFY -> {
                val pin = InputDialogFragment.getValue(intent) ?: throw IllegalArgumentException("Required value was null.")
                // The dialog carries its payload as a JSON string, so the selected user and admin
                // flag are rebuilt here from what onRecyclerViewItemClicked serialized.
                val payload = InputDialogFragment.getPayload(intent)?.let {
                    ServerAPI.GSON.fromJson<PinVerificationPayload>(
                        it,
                        object : TypeToken<PinVerificationPayload>() {}.type
                    )
                } ?: throw IllegalArgumentException("Required value was null.")
                verify(pin, payload)
            }
            TAG_RETRY -> {
                // The payload is the enum name written by showRetryDialog; with no payload, RETRY
                // is the default. Other actions do nothing here.
                when (YesNoDialogFragment.getPayload(intent)?.let(MobileRecoveryAction::valueOf) ?: MobileRecoveryAction.RETRY) {
                    MobileRecoveryAction.RETRY -> runWithAudioPermission { loadUsers() }
                    MobileRecoveryAction.RESET_SERVER -> changeServer()
                    else -> Unit
                }
            }
        }
    }

    private fun changeServer() {
        // Clears the list first so users from the old server cannot be tapped while the server is
        // being reactivated.
        adapter.setData(emptyList())
        settingsHelper.clearMobileServerState()
        startActivation()
    }

    private fun continueFlow() {
        // Example: default mode, activated, with a saved user goes straight to finishFlow.
        // Change-user mode with activation reloads users even if one is already saved.
        when {
            flowMode == FLOW_MODE_CHANGE_USER && hasServerActivation() -> loadUsers()
            flowMode == FLOW_MODE_CHANGE_USER -> startActivation()
            !hasServerActivation() -> startActivation()
            settingsHelper.mobileUser == null -> loadUsers()
            else -> finishFlow()
        }
    }

    private fun continueAfterPermissionGranted() {
        if (setupFlowStarted) {
            return
        }
        setupFlowStarted = true
        continueFlow()
    }

    /**
     * Used before steps that need the microphone; if permission was revoked meanwhile, the
     * recovery dialog is shown instead of running the action.
     */
    private fun runWithAudioPermission(action: () -> Unit) {
        if (hasRecordAudioPermission(this)) {
            permissionRecoveryDialog?.dismiss()
            action()
        } else if (!microphonePermissionRequestInFlight) {
            showPermissionRecoveryDialog()
        }
    }

    override fun onRecyclerViewItemClicked(item: VoiceUserListItem) {
        // A PIN is asked for only when the server requires verification and the user has a
        // non-blank PIN.
        if (!settingsHelper.requirePinVerificationForMobile || item.user.pin.isNullOrBlank()) {
            authorize(item.user, item.isAdmin)
            return
        }

        InputDialogFragment.newInstance(
            getString(R.string.fun_voice_pin_title),
            settings = InputDialogFragment.Settings(
                type = InputType.TYPE_CLASS_NUMBER,
                textSize = 36f,
                value = "0000",
            ),
            payload = ServerAPI.GSON.toJson(PinVerificationPayload(item.user, item.isAdmin))
        ).show(supportFragmentManager, TAG_VERIFY)
    }

    /**
     * Public and also used as the swipe-to-refresh listener. The address and token are captured so
     * that a response from a server that was replaced mid-request can be recognized.
     */
    fun loadUsers() {
        binding.swipeRefresh.isRefreshing = true
        // Uses the swipe spinner rather than the full-screen overlay, which is kept for
        // authorization.
        binding.layoutLoading.visibility = View.GONE
        val requestedServerAddress = settingsHelper.mobileMasterAddress
        val requestedToken = settingsHelper.mobileToken

        MobileClientHelper(applicationContext).getUsers(85) { response, exception ->
            if (isFinishing || isDestroyed) return@getUsers
            // Drop the result if the server was changed while the request was running
            if (settingsHelper.mobileMasterAddress != requestedServerAddress || settingsHelper.mobileToken != requestedToken) {
                return@getUsers
            }

            try {
                // On failure the retry dialog is shown. The finally block still stops the spinner
                // on every path except the early drops above.
                exception?.let {
                    showRetryDialog(it)
                    return@getUsers
                }

                response ?: return@getUsers
                // A missing flag counts as false. Admins come as a list of UUIDs, and each user
                // whose uuid is in that set is marked as admin.
                settingsHelper.requirePinVerificationForMobile = response.requirePinVerification ?: false
                val adminUuids = response.admins?.toSet().orEmpty()
                adapter.setData(response.users.map { VoiceUserListItem(it, adminUuids.contains(it.uuid)) })
            } finally {
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun verify(pin: String, payload: PinVerificationPayload) {
        // The flag is checked again because a list reload may have changed it after the dialog
        // opened. A wrong PIN only shows a toast, so the user must tap the row again.
        if (settingsHelper.requirePinVerificationForMobile && !PinHelper.verifyPin(payload.user.pin, pin)) {
            LogHelper.postToastMessage(this, getString(R.string.fun_voice_pin_invalid))
            return
        }

        authorize(payload.user, payload.isAdmin)
    }

    private fun authorize(user: User, isAdmin: Boolean) {
        binding.layoutLoading.visibility = View.VISIBLE
        // The user and admin flag are saved only after getData succeeds. On error the overlay is
        // hidden and no user is stored.
        MobileClientHelper(applicationContext).getData(user) { _, exception ->
            if (isFinishing || isDestroyed) return@getData
            if (exception != null) {
                binding.layoutLoading.visibility = View.GONE
                LogHelper.showException(this, exception)
                return@getData
            }

            settingsHelper.mobileUser = user
            settingsHelper.isAdmin = isAdmin
            loadVoiceSettingsAndFinishFlow()
        }
    }

    private fun loadVoiceSettingsAndFinishFlow() {
        // A voice settings failure does not block setup: the error is shown, but finishFlow runs
        // in the finally block either way.
        MobileClientHelper(applicationContext).getVoiceSettings { _, exception ->
            if (isFinishing || isDestroyed) return@getVoiceSettings

            try {
                exception?.let { LogHelper.showException(this, it) }
            } finally {
                binding.layoutLoading.visibility = View.GONE
                finishFlow()
            }
        }
    }

    private fun showRetryDialog(exception: Exception) {
        // Showing a fragment after the state is saved would throw, so the dialog is skipped in
        // that case. The recovery action comes from the server response of an ApiException, and
        // defaults to RETRY.
        if (isFinishing || isDestroyed || supportFragmentManager.isStateSaved) return
        val recoveryAction = (exception as? ApiException)?.response
            ?.let(MobileClientHelper::recoveryActionFor)
            ?: MobileRecoveryAction.RETRY

        YesNoDialogFragment.newInstance(
            getString(R.string.error),
            getString(R.string.fun_voice_users_load_failed, exception.message ?: exception.toDebugString()),
            getPositiveButtonText(recoveryAction),
            payload = recoveryAction.name
        ).show(supportFragmentManager, TAG_RETRY)
    }

    private fun startActivation() {
        if (activationInProgress) return
        activationInProgress = true
        activationLauncher.launch(ActivationActivity.createIntent(this, forVoiceApi = true))
    }

    private fun requestMicrophonePermission() {
        // Both flags are set before launching so that onResume, which runs when the prompt closes,
        // sees the request as in progress.
        microphonePermissionRequestedInSession = true
        microphonePermissionRequestInFlight = true
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun showPermissionRecoveryDialog() {
        if (isFinishing || isDestroyed) return
        if (hasRecordAudioPermission(this)) return
        // Prevents stacked dialogs when onResume and the permission callback both call this
        // method.
        if (permissionRecoveryDialog?.isShowing == true) return
        // Captured once, so the message and the positive button action always match each other.
        val shouldOpenSettings = shouldOpenMicrophoneSettings()
        permissionRecoveryDialog = AlertDialog.Builder(this)
            .setTitle(R.string.fun_voice_permission_gate_title)
            .setMessage(
                if (shouldOpenSettings) {
                    R.string.fun_voice_settings_microphone_blocked
                } else {
                    R.string.fun_voice_permission_gate_message
                }
            )
            .setCancelable(false)
            .setPositiveButton(R.string.fun_voice_configure_microphone) { _, _ ->
                permissionRecoveryDialog = null
                if (shouldOpenSettings) {
                    openAppSettings()
                } else {
                    requestMicrophonePermission()
                }
            }
            .setNegativeButton(R.string.close) { _, _ ->
                permissionRecoveryDialog = null
                if (shouldReturnResult()) {
                    setResult(Activity.RESULT_CANCELED)
                }
                finish()
            }
            .create()
            .also { it.show() }
    }

    private fun shouldOpenMicrophoneSettings(): Boolean {
        // Example: after a first denial the rationale is true, so the app asks again. After a
        // denial that the system will no longer prompt for, it is false, so app settings is the
        // only way to grant.
        return microphonePermissionRequestedInSession &&
            !hasRecordAudioPermission(this) &&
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

    private fun finishFlow() {
        when {
            // A caller that requested a result gets RESULT_OK; otherwise the order screen opens.
            // Both branches close this activity.
            shouldReturnResult() -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            else -> {
                VoiceOrderActivity.start(this)
                finish()
            }
        }
    }

    private fun hasServerActivation(): Boolean {
        // An activation needs both the address and the token; either one missing sends the flow
        // back to ActivationActivity.
        return settingsHelper.mobileMasterAddress != null && settingsHelper.mobileToken != null
    }

    private fun shouldReturnResult(): Boolean {
        return intent.getBooleanExtra(EXTRA_RETURN_RESULT, false)
    }

    private fun shouldForceSetupFlow(): Boolean {
        return flowMode != FLOW_MODE_DEFAULT
    }

    /**
     * Read from the launching intent each time; a missing extra means default mode.
     */
    private val flowMode: String
        get() = intent.getStringExtra(EXTRA_FLOW_MODE) ?: FLOW_MODE_DEFAULT

}
