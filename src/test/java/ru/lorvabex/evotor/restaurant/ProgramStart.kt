package ru.lorvabex.evotor.restaurant

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.helpers.hasClientConnectionFeature
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport
import java.io.File
import java.util.UUID

/**
 * Starts the program of this build (-Dflavor) in its host, Robolectric, as the manifest launches it:
 * SplashScreenActivity, then each screen it starts. Prints the texts of the screen reached and writes
 * a PNG of it (target/<flavor>/start.png). Run by the README's start commands:
 * -Dstart.keep=true keeps the program running until stopped; -Dstart.pair="address|token" types the
 * terminal's pairing values into the waiter's or kiosk's pairing screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
class ProgramStart {

    @Test
    fun start() {
        // The app and its settings live only for this run, so each start begins with the settings
        // a fresh install has.
        val app = RuntimeEnvironment.getApplication()
        // The host's Wi-Fi network, which the app's cloud work waits for, and its WorkManager.
        CloudTestSupport.initWorkManager()
        if (SettingsHelper.isEvotorVersion()) {
            // The terminal host's cashier, as the Evotor system hands it to the app.
            TerminalStore.putRole("admin", "Администратор", "SETTINGS_MENU", "OPERATIONS_JOURNAL", "SERVICE_EXCHANGE")
            val user = User("cashier", "Петров", "Иван", null, null, "1111", "admin", "Администратор")
            TerminalStore.putUser(user)
            TerminalStore.authenticatedUserUuid = user.uuid
            val settings = SettingsHelper(app)
            // The waiter pairing line printed below needs a token, so one is made on the first
            // start and kept after that.
            if (settings.mobileToken == null) settings.mobileToken = UUID.randomUUID().toString()
            // The device boots: DeviceBootReceiver schedules the backups and the cloud update, whose
            // features decide whether the waiter server listens (UpdateWorker starts it).
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        }
        // SplashScreenActivity is the first screen, as the launcher would open it.
        var activity: Activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // screens that started the current one for a result, with the intent that started it
        val waiting = ArrayDeque<Pair<Activity, Intent>>()
        // A permission request stays on the screen, so each screen is answered only once; without
        // this set, every pass would grant it again.
        val answered = mutableSetOf<Activity>()
        // At most 8 steps, counting new screens and returns, so screens that start each other
        // endlessly still end the run.
        for (step in 0 until 8) {
            // The user allows what a screen asks for (the kiosk's microphone).
            shadowOf(activity).lastRequestedPermission?.takeIf { answered.add(activity) }?.let { request ->
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            // A blank value counts as no pairing.
            val pair = System.getProperty("start.pair")?.ifBlank { null }
            val address = activity.findViewById<EditText?>(R.id.editAddress)
            // Only the pairing screen has editAddress. Without a '|', both fields get the whole
            // value.
            if (pair != null && address != null) {
                address.setText(pair.substringBefore('|'))
                activity.findViewById<EditText>(R.id.editToken).setText(pair.substringAfter('|'))
                activity.findViewById<Button>(R.id.buttonActivate).performClick()
            }
            val next = waitForStart(activity)
            if (next == null) {
                // A finished screen hands its result back to the one that started it.
                if (!activity.isFinishing || waiting.isEmpty()) break
                val (parent, request) = waiting.removeLast()
                shadowOf(parent).receiveResult(request, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
                activity = parent
                continue
            }
            // A screen that asked for a result waits here until its child finishes.
            shadowOf(activity).nextStartedActivityForResult?.let { waiting.addLast(activity to it.intent) }
            // The intent names its target only by class name, so the class is loaded by that name.
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        println("Screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        // createBitmap rejects a zero size, so a window that was never laid out still gives a 1×1
        // picture.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Without -Dstart.png the picture goes to target/start.png.
        val png = File(System.getProperty("start.png", "target/start.png"))
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${png.absolutePath}")
        val settings = SettingsHelper(app)
        // Builds that are not Evotor have no waiter server, so nothing is printed there.
        var told = !SettingsHelper.isEvotorVersion()
        // The property is read on every pass, so clearing it ends the loop.
        while (System.getProperty("start.keep") == "true") {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            // Runs the services the app starts, as Android would.
            shadowOf(app).nextStartedService?.let { intent ->
                val service = Class.forName(intent.component!!.className) as Class<Service>
                // The service starts with flags 0 and start id 1.
                Robolectric.buildService(service, intent).create().startCommand(0, 1)
            }
            // The pairing line is printed once, after the cloud update turns on the client
            // feature.
            if (!told && settings.hasClientConnectionFeature) {
                told = true
                println("Waiter server: pair with 127.0.0.1|${settings.mobileToken}")
            }
        }
    }

    /** The next screen the activity or the app starts, waiting a little for background work. */
    private fun waitForStart(activity: Activity): Intent? {
        // Waits up to 5 s for the next screen.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // A screen may be started from the app context rather than by the activity itself, so
            // both are checked.
            val intent = shadowOf(activity).nextStartedActivity ?: shadowOf(activity.application).nextStartedActivity
            if (intent?.component != null) return intent
            // Without pairing values a single idle decides. Only the answer to pairing arrives
            // later and is worth waiting for.
            if (System.getProperty("start.pair").isNullOrBlank()) return null
            Thread.sleep(100)
        }
        return null
    }

    /**
     * Lists visible non-blank texts depth-first. A hidden group hides all of its children.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && !view.text.isNullOrBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
