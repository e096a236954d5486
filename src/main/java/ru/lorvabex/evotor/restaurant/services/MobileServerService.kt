/*
 * Runs the mobile server as a thread inside a foreground service. The service is started only when
 * the settings grant the client connection feature. The thread starts in onCreate and is closed in
 * onDestroy.
 */
package ru.lorvabex.evotor.restaurant.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import ru.lorvabex.evotor.restaurant.helpers.NotificationHelper
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.helpers.hasClientConnectionFeature
import ru.lorvabex.evotor.restaurant.mobile.net.MobileServer

class MobileServerService : Service() {
    companion object {
        fun start(context: Context) {
            val settingsHelper = SettingsHelper.getInstance(context)
            // Without the feature the service is never started, so no server thread is created.
            if (!settingsHelper.hasClientConnectionFeature) return

            val intent = Intent(context, MobileServerService::class.java)
            context.startService(intent)
        }
    }

    /**
     * Being lazy, the server is built on first access in onCreate, once the service can act as its
     * context.
     */
    private val serverThread by lazy { MobileServer(this) }
    private val notificationHelper by lazy { NotificationHelper(this) }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // The service becomes foreground before the thread starts, so it shows its notification
        // while serving.
        startForeground(1, notificationHelper.makeMobileServerNotification())
        serverThread.start()
    }

    override fun onDestroy() {
        serverThread.close()

        super.onDestroy()
    }
}
