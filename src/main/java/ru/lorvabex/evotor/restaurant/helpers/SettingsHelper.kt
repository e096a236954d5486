/*
 * Persists the restaurant app's settings in Android shared preferences and exposes each one as a
 * typed property or a static helper. Primitive values go straight into preference keys. Enums are
 * stored by constant name and read back with valueOf. Objects such as the mobile user, voice
 * settings, root menu and table arrangement are stored as JSON through ServerAPI.GSON. Every write
 * goes through apply(), so it takes effect in memory at once and reaches disk asynchronously. A
 * few setters also push the value into process-wide state (PaymentAPI.AUTHORIZATION,
 * ServerAPI.useOnlyIPv4) or start or stop ExternalOrderWorker, and they do so only when the
 * property is assigned.
 */
package ru.lorvabex.evotor.restaurant.helpers

import android.content.Context
import androidx.annotation.StringRes
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.gson.reflect.TypeToken
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.BuildSettings
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.apis.PaymentAPI
import ru.lorvabex.evotor.restaurant.data.TableArrangement
import ru.lorvabex.evotor.restaurant.data.voice.VoiceSettings
import ru.lorvabex.evotor.restaurant.mobile.data.VoiceProductSynonymDto
import ru.lorvabex.evotor.restaurant.mobile.data.toVoiceProductSynonymDtos
import ru.lorvabex.evotor.restaurant.mobile.data.toVoiceProductSynonymsDictionary
import ru.lorvabex.evotor.restaurant.voice.model.VoiceProductSynonymsDictionary
import ru.lorvabex.evotor.restaurant.workers.ExternalOrderWorker
import ru.lorvabex.evotorhelpers.BackupHelper
import ru.lorvabex.helpers.formatDate

/**
 * Extends the library SettingsHelper. The preferences and context used in the instance members
 * below must be inherited from it, because the constructor parameter is not a property and is not
 * visible inside accessors.
 */
class SettingsHelper(context: Context) : ru.lorvabex.helpers.SettingsHelper(context) {

    companion object {
        /**
         * Both flags are fixed from BuildSettings.FLAVOR when the companion is initialised. The
         * "voice" flavor counts as a Play version, because only "evotor" makes isPlayVersion
         * false. The JvmName getters give Java callers playVersion() and evotorVersion(), which
         * avoids a JVM signature clash with the functions of the same names below.
         */
        @get:JvmName("playVersion") val isPlayVersion = BuildSettings.FLAVOR != "evotor"
        @get:JvmName("evotorVersion") val isEvotorVersion = BuildSettings.FLAVOR == "evotor"

        /**
         * Function forms of the two flags; they return the values cached above.
         */
        fun isPlayVersion(): Boolean { return isPlayVersion }
        fun isEvotorVersion(): Boolean { return isEvotorVersion }

        /**
         * Unlike the flags above, this compares FLAVOR on every call.
         */
        @JvmStatic fun isVoiceVersion(): Boolean { return BuildSettings.FLAVOR == "voice" }

        const val APP_UUID = "06341a0a-a2d4-4d7f-a24f-fcc26531efb1"

        const val FEATURE_VOICE = "voice"
        const val FEATURE_MOBILE = "mobile"

        /**
         * Each string is the key actually stored on the device. Renaming one makes existing
         * installs lose that setting.
         */
        private const val INTERNAL_FEATURES = "INTERNAL_FEATURES"
        private const val INTERNAL_MOBILE_TOKEN = "INTERNAL_MOBILE_TOKEN"
        private const val INTERNAL_MOBILE_MASTER_ADDRESS = "INTERNAL_MOBILE_MASTER_ADDRESS"
        private const val INTERNAL_MOBILE_USER = "INTERNAL_MOBILE_USER"

        private const val SERVER_MOBILE_TOKEN = "SERVER_MOBILE_TOKEN"

        private const val PROPERTY_FIRST_LAUNCH = "PROPERTY_FIRST_LAUNCH"
        private const val PROPERTY_CONFIRM_DELETION_OF_POSITIONS = "PROPERTY_CONFIRM_DELETION_OF_POSITIONS"
        private const val PROPERTY_SWIPE_TO_LEFT = "PROPERTY_SWIPE_TO_LEFT"
        private const val PROPERTY_AUTO_OPEN_ACTIONS = "PROPERTY_AUTO_OPEN_ACTIONS"
        private const val PROPERTY_AUTO_GET_WEIGHT = "PROPERTY_AUTO_GET_WEIGHT"
        private const val PROPERTY_AUTO_SERVICE_PRINT = "PROPERTY_AUTO_SERVICE_PRINT"
        /**
         * This key is lower-case, unlike its neighbours. The text itself is what is stored, so it
         * has to stay exactly as written.
         */
        private const val PROPERTY_ENABLE_RECEIPT_REPRINT = "enable_receipt_reprint"
        private const val PROPERTY_SERVICE_PRINT_TEMPLATE = "PROPERTY_SERVICE_PRINT_TEMPLATE"
        private const val PROPERTY_LOAD_EXTERNAL_ORDERS = "PROPERTY_LOAD_EXTERNAL_ORDERS"

        private const val PROPERTY_SERVICE_PRINTER_ID = "PROPERTY_SERVICE_PRINTER_ID"

        private const val PROPERTY_IS_ADMIN_USER = "PROPERTY_IS_ADMIN_USER"
        private const val PROPERTY_IS_ONLINE_MODE = "PROPERTY_IS_ONLINE_MODE"
        private const val PROPERTY_IS_DISPLAY_PICTURE_IN_ADAPTER = "PROPERTY_IS_DISPLAY_PICTURE_IN_ADAPTER"
        private const val PRINT_QUEUE_NUMBER_ENABLED = "PRINT_QUEUE_NUMBER_ENABLED"
        private const val PROPERTY_QUEUE_NUMBER = "PROPERTY_QUEUE_NUMBER"
        private const val PROPERTY_LAST_RESET_DATE = "PROPERTY_LAST_RESET_DATE"
        private const val PROPERTY_REQUIRE_PIN_FOR_MOBILE = "PROPERTY_REQUIRE_PIN_FOR_MOBILE"

        private const val PROPERTY_CHECK_PRINTER_ID = "PROPERTY_CHECK_PRINTER_ID"
        private const val PROPERTY_PAYMENT_PRINTER_ID = "PROPERTY_PAYMENT_PRINTER_ID"

        private const val PROPERTY_DELIVERY_BUTTON_HIDE = "PROPERTY_DELIVERY_BUTTON_HIDE"
        private const val PROPERTY_PRINT_COMMENT = "PROPERTY_PRINT_COMMENT"
        private const val PROPERTY_PRINT_BIG_FONT = "PROPERTY_PRINT_BIG_FONT"
        private const val PROPERTY_ROOT_MENU = "PROPERTY_ROOT_MENU"
        private const val PROPERTY_VOICE_SETTINGS = "PROPERTY_VOICE_SETTINGS"
        private const val PROPERTY_VOICE_PRODUCT_SYNONYMS = "PROPERTY_VOICE_PRODUCT_SYNONYMS"
        private const val PROPERTY_PREFER_OFFLINE_SPEECH_RECOGNIZER = "PROPERTY_PREFER_OFFLINE_SPEECH_RECOGNIZER"

        private const val PROPERTY_LAST_REQUEST_TIME_EXTERNAL_ORDER = "PROPERTY_LAST_REQUEST_TIME_EXTERNAL_ORDER"

        private const val PROPERTY_NET_MONET_WPID = "PROPERTY_NET_MONET_WPID"
        private const val PROPERTY_TABLE_ARRANGEMENT = "PROPERTY_TABLE_ARRANGEMENT"

        @JvmField val BACKUP_VERSION = BackupHelper.Version.V2

        /**
         * CURRENCY_FORMAT takes the default locale when the companion loads. QUANTITY_FORMAT
         * always shows three decimals, so 1.5 becomes 1.500 and 2 becomes 2.000.
         */
        @JvmField val CURRENCY_FORMAT: NumberFormat = NumberFormat.getCurrencyInstance()
        @JvmField val QUANTITY_FORMAT: NumberFormat = DecimalFormat("0.000")

        private const val PROPERTY_LAST_CLEAR_CACHE_TIME = "PROPERTY_LAST_CLEAR_CACHE_TIME"
        /**
         * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. Starting with 30L
         * keeps the product in Long, since it exceeds the Int maximum of 2,147,483,647.
         */
        private const val CLEAR_CACHE_CHECK_PERIOD = 30L * 24 * 60 * 60 * 1000

        private const val PROPERTY_CHOOSE_BEER_TAP = "PROPERTY_CHOOSE_BEER_TAP"
        private const val PROPERTY_USE_ONLY_IP4 = "PROPERTY_USE_ONLY_IP4"
        private const val PROPERTY_ALLOW_SPLIT_ONLY_FOR_ADMIN = "PROPERTY_ALLOW_SPLIT_ONLY_FOR_ADMIN"
        private const val PROPERTY_RESTRICT_PRINTED_QUANTITY_NON_ADMIN = "PROPERTY_RESTRICT_PRINTED_QUANTITY_NON_ADMIN"
        private const val PROPERTY_CHECK_BEFORE_PAYMENT = "PROPERTY_CHECK_BEFORE_PAYMENT"
        private const val PROPERTY_DISABLE_WARNING_CHECK_BEFORE_PAYMENT = "PROPERTY_DISABLE_WARNING_CHECK_BEFORE_PAYMENT"

        /**
         * Builds a new SettingsHelper on every call; nothing is cached here.
         */
        @JvmStatic fun getInstance(context: Context): SettingsHelper {
            return SettingsHelper(context)
        }

        @JvmStatic fun setFirstLaunch(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PROPERTY_FIRST_LAUNCH, true).apply()
        }

        /**
         * First launch is detected by whether the key exists, not by its value. Once
         * setFirstLaunch has run, this returns false from then on.
         */
        @JvmStatic fun isFirstLaunch(context: Context): Boolean {
            return !PreferenceManager.getDefaultSharedPreferences(context).contains(PROPERTY_FIRST_LAUNCH)
        }

        /**
         * These static helpers read and write the default shared preferences directly, so they
         * need no instance. Each getter defaults to false.
         */
        @JvmStatic fun setConfirmDeletionOfPositions(context: Context, value: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PROPERTY_CONFIRM_DELETION_OF_POSITIONS, value).apply()
        }

        @JvmStatic fun isConfirmDeletionOfPositions(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PROPERTY_CONFIRM_DELETION_OF_POSITIONS, false)
        }

        /**
         * Stored under the PROPERTY_SWIPE_TO_LEFT key, which isSwipeToRight below also reads.
         */
        @JvmStatic fun setSwipeToRight(context: Context, value: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PROPERTY_SWIPE_TO_LEFT, value).apply()
        }

        @JvmStatic fun isSwipeToRight(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PROPERTY_SWIPE_TO_LEFT, false)
        }

        @JvmStatic fun setAutoOpenActions(context: Context, value: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PROPERTY_AUTO_OPEN_ACTIONS, value).apply()
        }

        @JvmStatic fun isAutoOpenActions(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PROPERTY_AUTO_OPEN_ACTIONS, false)
        }

        @JvmStatic fun setAutoGetWeight(context: Context, value: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PROPERTY_AUTO_GET_WEIGHT, value).apply()
        }

        @JvmStatic fun isAutoGetWeight(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PROPERTY_AUTO_GET_WEIGHT, false)
        }
    }

    /**
     * Returns -1 when no printer id has been stored; checkPrinterId and paymentPrinterId follow
     * the same rule.
     */
    var servicePrinterId: Long
        get() = preferences.getLong(PROPERTY_SERVICE_PRINTER_ID, -1L)
        set(value) = preferences.edit().putLong(PROPERTY_SERVICE_PRINTER_ID, value).apply()

    // -1 is stored when no request time is known
    var lastRequestTimeExternalOrder: Long?
        get() = preferences.getLong(PROPERTY_LAST_REQUEST_TIME_EXTERNAL_ORDER, -1L).let { if (it == -1L) null else it }
        set(value) = preferences.edit().putLong(PROPERTY_LAST_REQUEST_TIME_EXTERNAL_ORDER, value ?: -1L).apply()

    /**
     * Defaults to true, unlike the other boolean settings here, so automatic service printing is
     * on until it is switched off.
     */
    var isAutoServicePrint: Boolean
        get() = preferences.getBoolean(PROPERTY_AUTO_SERVICE_PRINT, true)
        set(value) = preferences.edit {
            putBoolean(PROPERTY_AUTO_SERVICE_PRINT, value)
        }

    var isReceiptReprintEnabled: Boolean
        get() = preferences.getBoolean(PROPERTY_ENABLE_RECEIPT_REPRINT, false)
        set(value) = preferences.edit {
            putBoolean(PROPERTY_ENABLE_RECEIPT_REPRINT, value)
        }

    var isPrintComment: Boolean
        get() = preferences.getBoolean(PROPERTY_PRINT_COMMENT, false)
        set(value) = preferences.edit {
            putBoolean(PROPERTY_PRINT_COMMENT, value)
        }

    var useBigFont: Boolean
        get() = preferences.getBoolean(PROPERTY_PRINT_BIG_FONT, false)
        set(value) = preferences.edit {
            putBoolean(PROPERTY_PRINT_BIG_FONT, value)
        }

    /**
     * displayNameRes is a string resource id for showing the option. Persistence uses the constant
     * name instead.
     */
    enum class ServicePrintTemplateOption(@StringRes val displayNameRes: Int) {
        STANDARD(R.string.service_print_template_standard),
        BIG_QUEUE_NUMBER(R.string.service_print_template_big_queue)
    }

    /**
     * Stored as the enum constant name, and an absent value gives STANDARD. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException, so renaming a constant
     * affects values already saved on devices.
     */
    var servicePrintTemplateOption: ServicePrintTemplateOption
        get() = preferences.getString(PROPERTY_SERVICE_PRINT_TEMPLATE, null)
            ?.let { stored ->
                ServicePrintTemplateOption.valueOf(stored)
            }
            ?: ServicePrintTemplateOption.STANDARD
        set(value) = preferences.edit { putString(PROPERTY_SERVICE_PRINT_TEMPLATE, value.name) }

    var loadExternalOrders: Boolean
        get() = preferences.getBoolean(PROPERTY_LOAD_EXTERNAL_ORDERS, false)
        set(value) {
            // Only the build where isEvotorVersion is true ever starts the worker; every other
            // build, and every false value, stops it. The flag is saved first: start() reads it.
            preferences.edit { putBoolean(PROPERTY_LOAD_EXTERNAL_ORDERS, value) }
            if (isEvotorVersion && value) ExternalOrderWorker.start(context)
            else ExternalOrderWorker.stop(context)
        }


    var checkPrinterId: Long
        get() = preferences.getLong(PROPERTY_CHECK_PRINTER_ID, -1L)
        set(value) = preferences.edit().putLong(PROPERTY_CHECK_PRINTER_ID, value).apply()

    var paymentPrinterId: Long
        get() = preferences.getLong(PROPERTY_PAYMENT_PRINTER_ID, -1L)
        set(value) = preferences.edit().putLong(PROPERTY_PAYMENT_PRINTER_ID, value).apply()


    /**
     * A missing key gives an empty set. The set returned by getStringSet should not be modified in
     * place; build a new set and assign it instead.
     */
    var features: Set<String>
        get() = preferences.getStringSet(INTERNAL_FEATURES, null) ?: emptySet()
        set(value) = with(preferences.edit()) {
            putStringSet(INTERNAL_FEATURES, value)
            apply()
        }


    var mobileToken: String?
        get() = preferences.getString(INTERNAL_MOBILE_TOKEN, null)
        set(value) = with(preferences.edit()) {
            // putString with null removes the key, so assigning null makes the getter return null
            // again.
            putString(INTERNAL_MOBILE_TOKEN, value)
            apply()
        }
    var serverToken: String?
        get() = preferences.getString(SERVER_MOBILE_TOKEN, null)
        set(value) = with(preferences.edit()) {
            putString(SERVER_MOBILE_TOKEN, value)
            apply()
            // Runs after the write is queued and copies the token, null included, into
            // PaymentAPI.AUTHORIZATION, so that in-memory value follows every assignment made
            // through this property.
            PaymentAPI.AUTHORIZATION = value
        }

    var mobileMasterAddress: String?
        get() = preferences.getString(INTERNAL_MOBILE_MASTER_ADDRESS, null)
        set(value) = with(preferences.edit()) {
            putString(INTERNAL_MOBILE_MASTER_ADDRESS, value)
            apply()
        }

    var mobileUser: User?
        get() {
            val json = preferences.getString(INTERNAL_MOBILE_USER, null)
            // Assigning null stores Gson's text null, and Gson parses that back to a null User. A
            // cleared user therefore reads back as null.
            return json?.let { ServerAPI.GSON.fromJson<User>(it, object : TypeToken<User?>() {}.type) }
        }
        set(value) = with(preferences.edit()) {
            putString(INTERNAL_MOBILE_USER, ServerAPI.GSON.toJson(value))
            apply()
        }

    /**
     * Also resets isAdmin, so the next user selection starts without admin rights.
     */
    fun clearMobileUserSelection() {
        mobileUser = null
        isAdmin = false
    }

    /**
     * Each assignment calls its own apply(), so the keys are cleared one after another rather than
     * in one edit. The user and admin flag are cleared last, through clearMobileUserSelection.
     */
    fun clearMobileServerState() {
        mobileMasterAddress = null
        mobileToken = null
        serverToken = null
        clearMobileUserSelection()
    }

    var voiceSettings: VoiceSettings
        get() {
            val json = preferences.getString(PROPERTY_VOICE_SETTINGS, null)
            // A missing key yields a default VoiceSettings(). Stored JSON is parsed without a
            // catch, unlike voiceProductSynonyms below.
            return json
                ?.let { ServerAPI.GSON.fromJson<VoiceSettings>(it, object : TypeToken<VoiceSettings?>() {}.type) }
                ?: VoiceSettings()
        }
        set(value) {
            // Duplicates are dropped while first occurrences keep their order, so [a, b, a] is
            // saved as [a, b]. Every write, including those made through voiceQuickProductIds,
            // passes through here.
            val normalized = value.copy(
                quickProductIds = value.quickProductIds.distinct()
            )
            preferences.edit().apply {
                putString(PROPERTY_VOICE_SETTINGS, ServerAPI.GSON.toJson(normalized))
                apply()
            }
        }

    var voiceQuickProductIds: List<String>
        get() = voiceSettings.quickProductIds
        set(value) {
            // Read-modify-write: loads the current settings, replaces only the list, and saves
            // through the voiceSettings setter, which de-duplicates it.
            voiceSettings = voiceSettings.copy(quickProductIds = value)
        }

    var voiceProductSynonyms: VoiceProductSynonymsDictionary
        get() {
            val rawValue = preferences.getString(PROPERTY_VOICE_PRODUCT_SYNONYMS, null)
            // Absent or blank text and any parse failure in the runCatching below all give the
            // empty dictionary.
            if (rawValue.isNullOrBlank()) {
                return VoiceProductSynonymsDictionary.empty
            }
            return runCatching {
                ServerAPI.GSON.fromJson<List<VoiceProductSynonymDto>>(
                    rawValue,
                    object : TypeToken<List<VoiceProductSynonymDto>>() {}.type
                ).toVoiceProductSynonymsDictionary()
            }.getOrDefault(VoiceProductSynonymsDictionary.empty)
        }
        set(value) = with(preferences.edit()) {
            // An empty dictionary removes the key rather than storing an empty list, and the
            // getter reads a missing key back as empty.
            if (value.isEmpty()) {
                remove(PROPERTY_VOICE_PRODUCT_SYNONYMS)
            } else {
                putString(
                    PROPERTY_VOICE_PRODUCT_SYNONYMS,
                    ServerAPI.GSON.toJson(value.toVoiceProductSynonymDtos())
                )
            }
            apply()
        }

    var preferOfflineSpeechRecognizer: Boolean
        get() = preferences.getBoolean(PROPERTY_PREFER_OFFLINE_SPEECH_RECOGNIZER, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_PREFER_OFFLINE_SPEECH_RECOGNIZER, value)
            apply()
        }

    /**
     * Cleared together with the mobile user by clearMobileUserSelection.
     */
    var isAdmin: Boolean
        get() = preferences.getBoolean(PROPERTY_IS_ADMIN_USER, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_IS_ADMIN_USER, value)
            apply()
        }


    var isOnlineMode: Boolean
        get() = preferences.getBoolean(PROPERTY_IS_ONLINE_MODE, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_IS_ONLINE_MODE, value)
            apply()
        }

    var isDisplayPictureInAdapter: Boolean
        get() = preferences.getBoolean(PROPERTY_IS_DISPLAY_PICTURE_IN_ADAPTER, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_IS_DISPLAY_PICTURE_IN_ADAPTER, value)
            apply()
        }

    /**
     * Gates getAndIncrementDailyQueueNumber, which returns null while this is false.
     */
    var printQueueNumberEnabled: Boolean
        get() = preferences.getBoolean(PRINT_QUEUE_NUMBER_ENABLED, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PRINT_QUEUE_NUMBER_ENABLED, value)
            apply()
        }

    var hideButtonDelivery: Boolean
        get() = preferences.getBoolean(PROPERTY_DELIVERY_BUTTON_HIDE, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_DELIVERY_BUTTON_HIDE, value)
            apply()
        }

    /*** Требовать подтверждение ПИН-кодом для мобильного приложения (false = отключено, по умолчанию) */
    var requirePinVerificationForMobile: Boolean
        get() = preferences.getBoolean(PROPERTY_REQUIRE_PIN_FOR_MOBILE, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_REQUIRE_PIN_FOR_MOBILE, value)
            apply()
        }



    /**
     * Returns null and touches no state when queue printing is off. Otherwise the counter runs per
     * date string from formatDate. If 5 is stored for today, it stores and returns 6. On a new
     * date the old count is ignored and 1 is returned.
     */
    fun getAndIncrementDailyQueueNumber(): Int? {
        if (!printQueueNumberEnabled) return null
        val today = Calendar.getInstance().formatDate()
        val lastResetDate = preferences.getString(PROPERTY_LAST_RESET_DATE, null)
        // The + 1 applies to the whole if expression, so both branches are incremented.
        val currentNumber = if (today == lastResetDate) {
            preferences.getInt(PROPERTY_QUEUE_NUMBER, 0)
        } else {
            0
        } + 1
        preferences.edit().apply {
            putInt(PROPERTY_QUEUE_NUMBER, currentNumber)
            // The date is saved alongside the number so the next call can tell whether today's
            // count continues.
            putString(PROPERTY_LAST_RESET_DATE, today)
            apply()
        }
        return currentNumber
    }


    /**
     * Stored as Gson JSON. Assigning null stores the text null, which reads back as null.
     */
    var rootMenu: ProductItem.ProductGroup?
        get() = preferences.getString(PROPERTY_ROOT_MENU, null)?.let {
            ServerAPI.GSON.fromJson<ProductItem.ProductGroup>(it, object : TypeToken<ProductItem.ProductGroup>() {}.type)
        }
        set(value) = with(preferences.edit()) {
            putString(PROPERTY_ROOT_MENU, ServerAPI.GSON.toJson(value))
            apply()
        }

    var netMonetWPid: String?
       get() = preferences.getString(PROPERTY_NET_MONET_WPID, null)
       set(value) = with(preferences.edit()) {
            putString(PROPERTY_NET_MONET_WPID, value)
            apply()
        }

    /**
     * Uses the same JSON storage as rootMenu, including the null round trip.
     */
    var tableArrangement: TableArrangement?
        get() = preferences.getString(PROPERTY_TABLE_ARRANGEMENT, null)?.let {
            ServerAPI.GSON.fromJson<TableArrangement>(it, object : TypeToken<TableArrangement>() {}.type)
        }
        set(value) = with(preferences.edit()) {
            putString(PROPERTY_TABLE_ARRANGEMENT, ServerAPI.GSON.toJson(value))
            apply()
        }

    /**
     * Records the current time in epoch milliseconds for isNeedClearCache to compare against.
     */
    fun setClearCacheTime() {
        preferences.edit().apply {
            putLong(PROPERTY_LAST_CLEAR_CACHE_TIME, Date().time)
            apply()
        }
    }

    /**
     * True once more than thirty days have passed since setClearCacheTime. If it never ran, the
     * default 0 makes the gap the whole current epoch time, so this is true until the first call.
     */
    val isNeedClearCache: Boolean
        get() = Date().time - preferences.getLong(PROPERTY_LAST_CLEAR_CACHE_TIME, 0) > CLEAR_CACHE_CHECK_PERIOD

    var useChooseBeerTap: Boolean
        get() = preferences.getBoolean(PROPERTY_CHOOSE_BEER_TAP, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_CHOOSE_BEER_TAP, value)
            apply()
        }

    var allowSplitOnlyForAdmin: Boolean
        get() = preferences.getBoolean(PROPERTY_ALLOW_SPLIT_ONLY_FOR_ADMIN, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_ALLOW_SPLIT_ONLY_FOR_ADMIN, value)
            apply()
        }

    var restrictPrintedQuantityForNonAdmin: Boolean
        get() = preferences.getBoolean(PROPERTY_RESTRICT_PRINTED_QUANTITY_NON_ADMIN, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_RESTRICT_PRINTED_QUANTITY_NON_ADMIN, value)
            apply()
        }

    /**
     * toString returns the Russian description, so anything that shows the enum through toString
     * shows that text. Storage uses name, so the description can change without affecting saved
     * values.
     */
    enum class CheckBeforePaymentOption(val description: String) {
        NONE("Не использовать"),
        CREDIT_RECEIPT("Чек кредита");

        override fun toString(): String = description
    }

    /**
     * Stored by constant name like servicePrintTemplateOption; no stored value means NONE.
     */
    var checkBeforePaymentOption: CheckBeforePaymentOption
        get() = preferences.getString(PROPERTY_CHECK_BEFORE_PAYMENT, null)?.let { name ->
            CheckBeforePaymentOption.valueOf(name)
        } ?: CheckBeforePaymentOption.NONE
        set(value) = with(preferences.edit()) {
            putString(PROPERTY_CHECK_BEFORE_PAYMENT, value.name)
            apply()
        }
    
    /**
     * True only for CREDIT_RECEIPT.
     */
    val checkBeforePayment: Boolean
        get() = checkBeforePaymentOption == CheckBeforePaymentOption.CREDIT_RECEIPT

    var disableWarningCheckBeforePayment: Boolean
        get() = preferences.getBoolean(PROPERTY_DISABLE_WARNING_CHECK_BEFORE_PAYMENT, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_DISABLE_WARNING_CHECK_BEFORE_PAYMENT, value)
            apply()
        }

    var useOnlyIP4: Boolean
        get() = preferences.getBoolean(PROPERTY_USE_ONLY_IP4, false)
        set(value) = with(preferences.edit()) {
            putBoolean(PROPERTY_USE_ONLY_IP4, value)
            apply()
            // Mirrors each assigned value into ServerAPI.useOnlyIPv4 right after queuing the
            // write.
            ServerAPI.useOnlyIPv4 = value
        }

}
