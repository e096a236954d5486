/*
 * Pairs the app with a terminal. The address and token come from a scanned QR code or are typed
 * in. activate() stores them and then asks the terminal for its employee list, which is the check
 * that the pairing works. On success it either returns RESULT_OK to a voice-API caller or opens
 * AuthorizationActivity, and then finishes. On failure it removes the stored pair if the pair
 * still holds these values, and shows the error.
 */
package ru.lorvabex.evotor.restaurant.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.net.MobileClientHelper
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.PackageHelper

/**
 * Подключение к кассе: QR-код «адрес|ключ» из настроек кассы (Дополнительно) или ввод вручную.
 * Адрес и ключ сохраняются, когда касса ответила списком сотрудников.
 */
class ActivationActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_FOR_VOICE_API = "EXTRA_FOR_VOICE_API"

        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        /**
         * With [forVoiceApi] the screen returns RESULT_OK to its caller instead of opening
         * [AuthorizationActivity].
         */
        fun createIntent(context: Context, forVoiceApi: Boolean = false): Intent {
            // The extra is always written, as false by default, and is read back through
            // forVoiceApi.
            return Intent(context, ActivationActivity::class.java)
                .putExtra(EXTRA_FOR_VOICE_API, forVoiceApi)
        }

        /** "address|token" as the terminal's QR code holds them; null for any other text. */
        fun parseQr(text: String?): Pair<String, String>? {
            // "A|B" gives ("A", "B"), and " A | B " is trimmed to the same pair. A null text,
            // "A|B|C" (three parts) and "A|" (a blank part) all give null.
            val parts = text?.split("|") ?: return null
            if (parts.size != 2 || parts.any { it.isBlank() }) return null
            return Pair(parts[0].trim(), parts[1].trim())
        }
    }

    private val settingsHelper by lazy { SettingsHelper(this) }
    private val editAddress by lazy { findViewById<EditText>(R.id.editAddress) }
    private val editToken by lazy { findViewById<EditText>(R.id.editToken) }
    private val layoutLoading by lazy { findViewById<View>(R.id.layoutLoading) }

    /**
     * Read from the launching intent on every access rather than cached.
     */
    private val forVoiceApi: Boolean
        get() = intent.getBooleanExtra(EXTRA_FOR_VOICE_API, false)

    /**
     * Registered while the property is initialized, because registerForActivityResult must be
     * called before the activity reaches STARTED. Null contents means the scan was cancelled, and
     * that case is ignored without a message.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@registerForActivityResult
        val pair = parseQr(contents)
        if (pair == null) {
            LogHelper.postAlertDialog(this, getString(R.string.activation_wrong_qr))
            return@registerForActivityResult
        }
        // A valid code fills both fields and pairs at once, with no extra tap.
        editAddress.setText(pair.first)
        editToken.setText(pair.second)
        activate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        title = getString(R.string.activation_title)
        // Set first so that leaving the screen by back, or by any path other than success, reports
        // a cancelled result to a voice-API caller.
        setResult(Activity.RESULT_CANCELED)

        // Fields are pre-filled with the stored pairing, so re-pairing starts from the previous
        // values.
        editAddress.setText(settingsHelper.mobileMasterAddress)
        editToken.setText(settingsHelper.mobileToken)
        findViewById<Button>(R.id.buttonScan).setOnClickListener {
            scanLauncher.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(getString(R.string.activation_scan_prompt))
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        }
        findViewById<Button>(R.id.buttonActivate).setOnClickListener { activate() }
    }

    private fun activate() {
        val address = editAddress.text.toString().trim()
        val token = editToken.text.toString().trim()
        // Address is checked before token, so the error and focus land on the first empty field.
        if (address.isEmpty()) {
            editAddress.error = getString(R.string.activation_enter_address)
            editAddress.requestFocus()
            return
        }
        if (token.isEmpty()) {
            editToken.error = getString(R.string.activation_enter_token)
            editToken.requestFocus()
            return
        }

        // A new terminal means a new employee list, so the old selection goes too
        settingsHelper.clearMobileServerState()
        // The values are stored before the request is sent, and the failure branch below undoes
        // this.
        settingsHelper.mobileMasterAddress = address
        settingsHelper.mobileToken = token
        layoutLoading.visibility = View.VISIBLE
        val versionCode = PackageHelper.getVersionCode(this, packageName)
        MobileClientHelper(applicationContext).getUsers(versionCode) { _, exception ->
            if (isFinishing || isDestroyed) return@getUsers
            // Results that arrive after the activity is finishing or destroyed are dropped before
            // any view is touched.
            layoutLoading.visibility = View.GONE
            if (exception != null) {
                // Only a terminal that answered keeps the pairing
                if (settingsHelper.mobileMasterAddress == address && settingsHelper.mobileToken == token) {
                    // The pair is compared again because a later activate() may have stored other
                    // values in the meantime. Only this attempt's own values are cleared.
                    settingsHelper.clearMobileServerState()
                }
                LogHelper.showException(this, exception)
                return@getUsers
            }
            LogHelper.postToastMessage(this, getString(R.string.activation_done))
            // A voice-API caller gets RESULT_OK back; any other caller is sent on to choose an
            // employee.
            if (forVoiceApi) {
                setResult(Activity.RESULT_OK)
            } else {
                AuthorizationActivity.start(this)
            }
            finish()
        }
    }
}
