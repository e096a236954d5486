/*
 * Lists the terminal's employees and signs one in. loadUsers() fetches the list, or sends the user
 * back to pairing when the address or token is missing, and stores the PIN requirement and the
 * admin uuids. Tapping a user either authorizes at once or opens a PIN dialog. The dialog's answer
 * comes back through onDialogResult, with the user uuid as its payload. authorize() loads the data
 * for that user and only then saves the user and admin flag and opens the main screen. A failed
 * list load opens a retry dialog that carries the recovery action chosen from the server's
 * response.
 */
package ru.lorvabex.evotor.restaurant.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.adapters.UsersAdapter
import ru.lorvabex.evotor.restaurant.helpers.PinHelper
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.net.ApiException
import ru.lorvabex.evotor.restaurant.mobile.net.MobileClientHelper
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.PackageHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.InputDialogFragment
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

/**
 * Выбор сотрудника из списка кассы (с проверкой PIN, если касса её требует), загрузка справочников
 * и переход на главный экран.
 */
class AuthorizationActivity : AppCompatActivity(), DialogCallback {

    companion object {
        private const val TAG_VERIFY = "TAG_VERIFY"
        private const val TAG_RETRY = "TAG_RETRY"
        private const val TAG_CHANGE_SERVER = "TAG_CHANGE_SERVER"

        fun start(context: Context) {
            context.startActivity(Intent(context, AuthorizationActivity::class.java))
        }
    }

    private val settingsHelper by lazy { SettingsHelper(this) }
    private val swipeRefresh by lazy { findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    private val layoutLoading by lazy { findViewById<View>(R.id.layoutLoading) }

    /**
     * Both fields are replaced on each successful load. onDialogResult and authorize read them, so
     * a PIN answer is matched against the current list.
     */
    private var users: List<User> = emptyList()
    private var adminUuids: Set<String> = emptySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authorization)
        title = getString(R.string.authorization_title)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        swipeRefresh.setOnRefreshListener(::loadUsers)
        findViewById<Button>(R.id.buttonChangeServer).setOnClickListener {
            YesNoDialogFragment.newInstance(
                getString(R.string.authorization_change_server),
                getString(R.string.authorization_change_server_message),
                positiveButtonText = getString(R.string.authorization_change_server_yes)
            ).show(supportFragmentManager, TAG_CHANGE_SERVER)
        }
        loadUsers()
    }

    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        // A cancelled dialog of any of the three kinds does nothing.
        if (resultCode != Activity.RESULT_OK) return
        when (fragment.tag) {
            TAG_VERIFY -> {
                // The payload is the uuid set in onUserClicked. If a reload has since dropped that
                // user, the answer is ignored.
                val user = users.firstOrNull { it.uuid == InputDialogFragment.getPayload(intent) } ?: return
                // The requirement is checked again when the answer arrives. verifyPin trims both
                // sides, so " 1234 " matches a stored "1234".
                if (settingsHelper.requirePinVerificationForMobile &&
                    !PinHelper.verifyPin(user.pin, InputDialogFragment.getValue(intent).orEmpty())
                ) {
                    LogHelper.postToastMessage(this, getString(R.string.authorization_pin_invalid))
                    return
                }
                authorize(user)
            }
            TAG_RETRY -> {
                // The payload is the action name written by showRetryDialog. With no payload the
                // action falls back to RETRY, and DISMISS only closes the dialog.
                when (YesNoDialogFragment.getPayload(intent)?.let(MobileRecoveryAction::valueOf) ?: MobileRecoveryAction.RETRY) {
                    MobileRecoveryAction.RETRY -> loadUsers()
                    MobileRecoveryAction.RESET_SERVER -> changeServer()
                    MobileRecoveryAction.DISMISS -> Unit
                }
            }
            TAG_CHANGE_SERVER -> changeServer()
        }
    }

    private fun changeServer() {
        // The stored pairing is cleared before ActivationActivity opens, and this screen finishes
        // so that back doesn't return to a list from the old terminal.
        settingsHelper.clearMobileServerState()
        ActivationActivity.start(this)
        finish()
    }

    private fun loadUsers() {
        // A revoked pairing has been cleared by the client helper: pair again
        if (settingsHelper.mobileMasterAddress == null || settingsHelper.mobileToken == null) {
            changeServer()
            return
        }
        // The spinner is turned on here so that loads started in code, not only by a swipe, show
        // progress.
        swipeRefresh.isRefreshing = true
        MobileClientHelper(applicationContext).getUsers(PackageHelper.getVersionCode(this, packageName)) { response, exception ->
            if (isFinishing || isDestroyed) return@getUsers
            // The spinner is stopped before the error check, so a failed load doesn't leave it
            // spinning.
            swipeRefresh.isRefreshing = false
            if (exception != null) {
                showRetryDialog(exception)
                return@getUsers
            }
            // A null response with no exception leaves the current list and settings unchanged.
            response ?: return@getUsers
            // A missing flag means no PIN is required, and a missing admin list means nobody is an
            // admin.
            settingsHelper.requirePinVerificationForMobile = response.requirePinVerification ?: false
            adminUuids = response.admins?.toSet().orEmpty()
            users = response.users
            recyclerView.adapter = UsersAdapter(users, ::onUserClicked)
        }
    }

    private fun onUserClicked(user: User) {
        // A user with no stored PIN signs in without the dialog even when PINs are required,
        // because verifyPin would reject every entry for them.
        if (!settingsHelper.requirePinVerificationForMobile || user.pin.isNullOrBlank()) {
            authorize(user)
            return
        }
        InputDialogFragment.newInstance(
            getString(R.string.authorization_pin_title),
            InputDialogFragment.Settings(
                type = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                textSize = 36f
            ),
            payload = user.uuid
        ).show(supportFragmentManager, TAG_VERIFY)
    }

    private fun authorize(user: User) {
        // The overlay stays up until getData answers, whether it succeeds or fails.
        layoutLoading.visibility = View.VISIBLE
        MobileClientHelper(applicationContext).getData(user) { _, exception ->
            if (isFinishing || isDestroyed) return@getData
            layoutLoading.visibility = View.GONE
            if (exception != null) {
                LogHelper.showException(this, exception)
                return@getData
            }
            // The user and admin flag are written only after the data load succeeds, so a failure
            // leaves the stored user as it was.
            settingsHelper.mobileUser = user
            settingsHelper.isAdmin = adminUuids.contains(user.uuid)
            MainActivity.start(this)
            finish()
        }
    }

    private fun showRetryDialog(exception: Exception) {
        // Showing a DialogFragment after the state is saved would throw, so in that case the error
        // is dropped without a dialog.
        if (supportFragmentManager.isStateSaved) return
        // Only an ApiException with a response has its recovery action looked up; every other
        // failure offers RETRY.
        val recoveryAction = (exception as? ApiException)?.response
            ?.let(MobileClientHelper::recoveryActionFor)
            ?: MobileRecoveryAction.RETRY
        // The action's name travels as the payload, and onDialogResult turns it back into an
        // action with valueOf.
        YesNoDialogFragment.newInstance(
            getString(R.string.error),
            getString(R.string.authorization_users_load_failed, exception.message ?: exception.toString()),
            getPositiveButtonText(recoveryAction),
            payload = recoveryAction.name
        ).show(supportFragmentManager, TAG_RETRY)
    }
}
