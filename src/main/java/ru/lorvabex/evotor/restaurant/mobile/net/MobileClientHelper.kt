/*
 * Sends requests to the mobile master server through MobileClient and applies what comes back.
 * Catalog data is imported into the local SQLite database inside one transaction, and voice
 * settings are written to SettingsHelper. Order details get each modificator linked back to its
 * position. Every public call builds a fresh MobileClient from the address and token read once at
 * construction, and routes the result through CommonHandler. CommonHandler turns ApiException
 * failures into user-facing messages by severity, and a Restricted error may also clear the stored
 * server state while the settings still hold that same address and token.
 */
package ru.lorvabex.evotor.restaurant.mobile.net

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.data.BlockedGroup
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.EmployeeRight
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.data.ProductDetails
import ru.lorvabex.evotor.restaurant.data.ProductModificatorBinding
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.data.voice.VoiceSettings
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.MobileRecoveryAction
import ru.lorvabex.evotor.restaurant.mobile.data.BaseRequest
import ru.lorvabex.evotor.restaurant.mobile.data.ErrorResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetCatalogsRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetCatalogsResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetOrderDetailsRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetOrderDetailsResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetOrdersListRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetOrdersListResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetParentsRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetParentsResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetUsersRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetUsersResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetVoiceSettingsRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetVoiceSettingsResponse
import ru.lorvabex.evotor.restaurant.mobile.data.PostOrderActionRequest
import ru.lorvabex.evotor.restaurant.mobile.data.PostOrderActionResponse
import ru.lorvabex.evotor.restaurant.mobile.data.PostVoiceSettingsRequest
import ru.lorvabex.evotor.restaurant.mobile.data.PostVoiceSettingsResponse
import ru.lorvabex.evotor.restaurant.mobile.data.RequestScope
import ru.lorvabex.evotor.restaurant.mobile.data.toVoiceProductSynonymDtos
import ru.lorvabex.evotor.restaurant.mobile.data.toVoiceProductSynonymsDictionary
import ru.lorvabex.helpers.PackageHelper

/**
 * Выполняет запросы к мобильному серверу через [MobileClient] и сохраняет полученные данные.
 *
 * @see [MobileClient]
 */
class MobileClientHelper(
    private val context: Context
) {
    private val settingsHelper = SettingsHelper(context)
    private val databaseHelper = DatabaseHelper.getInstance(context)
    private val database: SQLiteDatabase = databaseHelper.writableDatabase
    /**
     * Read once at construction, so building the helper throws IllegalArgumentException when no
     * master address or token is configured. The Restricted error handler later compares these
     * captured values with the live settings.
     */
    private val address: String = requireNotNull(settingsHelper.mobileMasterAddress)
    private val token: String = requireNotNull(settingsHelper.mobileToken)
    /**
     * Computed on first use only. selectOrders reads it, while getUsers takes its own versionCode
     * argument, which shadows this property.
     */
    private val versionCode by lazy { PackageHelper.getVersionCode(context, context.packageName) }
    /**
     * Fixed at construction, so a helper keeps sending the same scope even if the voice flag
     * changes later.
     */
    private val requestScope =
        if (SettingsHelper.isVoiceVersion()) RequestScope.VOICE else RequestScope.MOBILE

    /**
     * Re-read on each access and throws when no mobile user is stored. As getData's default
     * argument, it is evaluated at call time, not when the helper is built.
     */
    private val currentUser: User
        get() = requireNotNull(settingsHelper.mobileUser)

    /**
     * A new MobileClient is built on every access, so each request gets its own client bound to
     * the address and token captured above.
     */
    private val client
        get() = MobileClient(address, token)

    fun getUsers(versionCode: Int?, callback: (GetUsersResponse?, Exception?) -> Unit) {
        client.execute(
            GetUsersRequest(versionCode, requestScope),
            CommonHandler(callback)
        )
    }

    /**
     * Downloads catalogs for the given user and stores them before the callback sees the response.
     * A failure skips the import and goes straight to CommonHandler.onRequestFailed.
     */
    fun getData(
        user: User = currentUser,
        callback: (GetCatalogsResponse?, Exception?) -> Unit
    ) {
        client.execute(
            GetCatalogsRequest(user, requestScope),
            object : CommonHandler<GetCatalogsResponse>(callback) {
                override fun onRequestSuccess(data: GetCatalogsResponse) {
                    // All imports share one transaction. If any import throws, endTransaction runs
                    // without setTransactionSuccessful, so the database writes are rolled back and
                    // the callback is not reached from this path.
                    database.beginTransaction()
                    try {
                        Table.import(database, data.tables)
                        Modificator.import(database, data.modificators)
                        Product.import(database, data.products.map(::Product))
                        // Optional sections use ?.let, so a response without them leaves the
                        // stored data as it was. Tables, modificators, products and rights are
                        // imported unconditionally.
                        data.productPictures
                            ?.let {
                                ProductDetails.import(database, it)
                            }
                        data.productPositions
                            ?.let {
                                ProductDetails.updatePositions(database, it)
                            }
                        // True only when pictures are present and at least one has a non-blank
                        // URL. A missing picture list gives false, because null == true is false.
                        settingsHelper.isDisplayPictureInAdapter =
                            data.productPictures?.any { !it.imageUrl.isNullOrBlank() } == true
                        data.blockedGroup
                            ?.let {
                                BlockedGroup.import(database, it)
                            }
                        // Unlike the optional fields, these two are overwritten with whatever the
                        // response holds.
                        settingsHelper.rootMenu = data.rootMenu
                        settingsHelper.tableArrangement = data.tableArrangement

                        data.isOnlineMode?.let { settingsHelper.isOnlineMode = it }

                        EmployeeRight.import(database, data.right)

                        data.checkBeforePayment
                            ?.let { settingsHelper.checkBeforePaymentOption = it }

                        data.modificatorBinding
                            ?.let { ProductModificatorBinding.import(database, it) }

                        data.restrictPrintedQuantityForNonAdmin
                            ?.let {
                                settingsHelper.restrictPrintedQuantityForNonAdmin = it
                            }
                        database.setTransactionSuccessful()
                    } finally {
                        database.endTransaction()
                    }
                    // Delegates to the plain handler last, so the callback fires only after the
                    // transaction has been committed.
                    super.onRequestSuccess(data)
                }
            }
        )
    }

    fun selectOrders(callback: (GetOrdersListResponse?, Exception?) -> Unit) {
        client.execute(
            GetOrdersListRequest(
                requireNotNull(settingsHelper.mobileUser),
                versionCode,
                requestScope
            ),
            CommonHandler(callback)
        )
    }

    fun getVoiceSettings(callback: (GetVoiceSettingsResponse?, Exception?) -> Unit) {
        client.execute(
            GetVoiceSettingsRequest(),
            object : CommonHandler<GetVoiceSettingsResponse>(callback) {
                // Replaces the stored quick-product list and the whole synonym dictionary with the
                // server's copy before passing the response on.
                override fun onRequestSuccess(data: GetVoiceSettingsResponse) {
                    settingsHelper.voiceSettings = VoiceSettings(
                        quickProductIds = data.quickProductIds
                    )
                    settingsHelper.voiceProductSynonyms =
                        data.productSynonyms.toVoiceProductSynonymsDictionary()

                    super.onRequestSuccess(data)
                }
            }
        )
    }

    /**
     * Sends the whole locally stored synonym dictionary, converted to DTOs.
     */
    fun postVoiceSettings(callback: (PostVoiceSettingsResponse?, Exception?) -> Unit) {
        client.execute(
            PostVoiceSettingsRequest(
                productSynonyms = settingsHelper.voiceProductSynonyms.toVoiceProductSynonymDtos()
            ),
            CommonHandler(callback)
        )
    }

    fun getOrder(uuid: String, callback: (GetOrderDetailsResponse?, Exception?) -> Unit) {
        client.execute(
            GetOrderDetailsRequest(uuid, requireNotNull(settingsHelper.mobileUser), requestScope),
            CommonHandler<GetOrderDetailsResponse> { response, exception ->

                response?.order?.positions?.forEach { op ->
                    op.modificators.forEach {
                        // Sets each modificator's owner to the position that contains it before
                        // the callback receives the order.
                        it.owner = op
                    }
                }

                callback(response, exception)
            }
        )
    }

    fun saveOrder(order: Order, callback: (PostOrderActionResponse?, Exception?) -> Unit) {
        client.execute(
            PostOrderActionRequest(order, requireNotNull(settingsHelper.mobileUser), requestScope),
            CommonHandler(callback)
        )
    }

    /** Загружает UUID всех папок, в которых объявлен продукт.
     */
    fun loadParentUuids(productUuid: String, callback: (GetParentsResponse?, Exception?) -> Unit) {
        client.execute(
            GetParentsRequest(productUuid),
            CommonHandler(callback)
        )
    }

    /**
     * Adapts a two-argument callback to MobileClient.Callback: success passes (data, null) and
     * failure passes (null, exception). It is open so that getData and getVoiceSettings can
     * persist data first and then call super.
     */
    private open inner class CommonHandler<in T : BaseRequest>(
        private val callback: (T?, Exception?) -> Unit
    ) : MobileClient.Callback<T> {
        override fun onRequestSuccess(data: T) {
            callback(data, null)
        }

        override fun onRequestFailed(ex: Exception) {
            // Only ApiException is rewrapped. Its message becomes the server's text or, when that
            // is null, a default chosen by severity. Any other exception reaches the callback
            // unchanged.
            when (ex) {
                is ApiException -> {
                    callback(
                        null, ApiException(
                            ex.response,
                            message = when (ex.response.severity) {
                                ErrorResponse.Severity.Warning -> {
                                    ex.response.message
                                        ?: "Произошла ошибка, попробуйте выполнить операцию повторно."
                                }
                                ErrorResponse.Severity.Restricted ->
                                {
                                    // State is cleared only while the stored address and token
                                    // still equal the ones this helper was built with. This stops
                                    // a Restricted reply from a previous server wiping settings
                                    // that were changed since. Feature-disabled codes never clear
                                    // it.
                                    if (shouldAutoClearMobileServerState(ex.response)) {
                                        val storedAddress = settingsHelper.mobileMasterAddress
                                        val storedToken = settingsHelper.mobileToken
                                        if (storedAddress == address && storedToken == token) {
                                            settingsHelper.clearMobileServerState()
                                        }
                                    }
                                    ex.response.message ?: defaultRestrictedMessage(ex.response)
                                }
                                ErrorResponse.Severity.NotSupported ->
                                    ex.response.message
                                        ?: "Операция не поддерживается, убедитесь, что " +
                                        "приложение на кассе обновлено до последней версии."
                            }
                        )
                    )
                }
                else -> {
                    callback(null, ex)
                }
            }
        }

        /**
         * Nothing is needed here because every outcome is already delivered through the callback.
         */
        override fun onRequestCompleted() {
            // do nothing
        }
    }

    companion object {
        /**
         * True only for a Restricted error whose code isn't a feature-disabled code. No other
         * severity triggers a reset.
         */
        fun shouldAutoClearMobileServerState(response: ErrorResponse): Boolean {
            return response.severity == ErrorResponse.Severity.Restricted &&
                !ErrorResponse.isFeatureDisabled(response.code)
        }

        /**
         * Feature-disabled is checked first, so a Restricted feature-disabled error yields DISMISS
         * rather than RESET_SERVER. Warning and NotSupported errors fall through to RETRY.
         */
        fun recoveryActionFor(response: ErrorResponse): MobileRecoveryAction {
            return when {
                ErrorResponse.isFeatureDisabled(response.code) -> MobileRecoveryAction.DISMISS
                shouldAutoClearMobileServerState(response) -> MobileRecoveryAction.RESET_SERVER
                else -> MobileRecoveryAction.RETRY
            }
        }

        /**
         * Prefers the feature-specific text for the error code and falls back to the reactivation
         * message when featureDisabledMessageForCode returns null.
         */
        private fun defaultRestrictedMessage(response: ErrorResponse): String {
            return featureDisabledMessageForCode(response.code)
                ?: "Доступ запрещен, необходимо повторно активировать приложение."
        }
    }
}
