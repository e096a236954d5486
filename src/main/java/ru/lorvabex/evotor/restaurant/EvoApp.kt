/*
 * Sets up process-wide state when the application starts. It toggles the events receiver, installs
 * the exception helper, starts the mobile server service, loads the saved server token into
 * PaymentAPI, and starts or stops the external order worker. When SettingsHelper.isEvotorVersion
 * is true, it also records whether ru.evotor.egais.ui is installed, applies the IPv4-only setting
 * and schedules the periodic database check. WorkManager takes its configuration from this class.
 */
package ru.lorvabex.evotor.restaurant

import android.app.Application
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import ru.lorvabex.evotor.restaurant.apis.PaymentAPI
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.receivers.EventsReceiver
import ru.lorvabex.evotor.restaurant.services.MobileServerService
import ru.lorvabex.evotor.restaurant.workers.CheckDatabaseStatusWorker
import ru.lorvabex.evotor.restaurant.workers.ExternalOrderWorker
import ru.lorvabex.helpers.ExceptionHelper
import ru.lorvabex.helpers.PackageHelper

class EvoApp : Application(), Configuration.Provider {
    // The build merges no library manifests, so WorkManager starts on demand from here.
    override fun getWorkManagerConfiguration() = Configuration.Builder().build()

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     */
    val applicationScope = CoroutineScope(SupervisorJob())

    override fun onCreate() {
        super.onCreate()

        val helper = SettingsHelper(applicationContext)
        PackageHelper.setComponentEnabled(this, packageName, EventsReceiver::class.java, SettingsHelper.isEvotorVersion)
        ExceptionHelper.init(this)
        MobileServerService.start(this)

        // Overwrites PaymentAPI's shared static value with the saved token.
        PaymentAPI.AUTHORIZATION = helper.serverToken
        val useExternalOrder = SettingsHelper.isEvotorVersion && helper.loadExternalOrders
        // A non-Evotor version gives false even if loadExternalOrders is true, so the worker is
        // stopped.
        when {
            useExternalOrder -> ExternalOrderWorker.start(this)
            !useExternalOrder -> ExternalOrderWorker.stop(this)
            else -> {}
        }
        if(SettingsHelper.isEvotorVersion)
        {
            helper.useChooseBeerTap = ru.lorvabex.evotorhelpers.PackageHelper.isPackageInstalled(this, "ru.evotor.egais.ui")
            ServerAPI.useOnlyIPv4 = helper.useOnlyIP4
            CheckDatabaseStatusWorker.enqueuePeriodic(this)
        }
    }

    companion object {
        /**
         * Starts as null, meaning no error is held.
         */
        private val _error = MutableStateFlow<Pair<String, String>?>(null)
        val error get() = _error
    }
}
