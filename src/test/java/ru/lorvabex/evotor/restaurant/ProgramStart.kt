package ru.lorvabex.evotor.restaurant

import android.app.Activity
import android.content.Intent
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
import ru.lorvabex.evotor.restaurant.services.MobileServerService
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
        val app = RuntimeEnvironment.getApplication()
        if (SettingsHelper.isEvotorVersion()) {
            // The terminal host's cashier, as the Evotor system hands it to the app.
            TerminalStore.putRole("admin", "Администратор", "SETTINGS_MENU", "OPERATIONS_JOURNAL", "SERVICE_EXCHANGE")
            val user = User("cashier", "Петров", "Иван", null, null, "1111", "admin", "Администратор")
            TerminalStore.putUser(user)
            TerminalStore.authenticatedUserUuid = user.uuid
            val settings = SettingsHelper(app)
            if (settings.mobileToken == null) settings.mobileToken = UUID.randomUUID().toString()
            if (settings.hasClientConnectionFeature) {
                Robolectric.buildService(MobileServerService::class.java).create().startCommand(0, 1)
                println("Waiter server: pair with 127.0.0.1|${settings.mobileToken}")
            }
        }
        var activity: Activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        for (step in 0 until 5) {
            val pair = System.getProperty("start.pair")?.ifBlank { null }
            val address = activity.findViewById<EditText?>(R.id.editAddress)
            if (pair != null && address != null) {
                address.setText(pair.substringBefore('|'))
                activity.findViewById<EditText>(R.id.editToken).setText(pair.substringAfter('|'))
                activity.findViewById<Button>(R.id.buttonActivate).performClick()
            }
            val next = waitForStart(activity) ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        println("Screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png", "target/start.png"))
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${png.absolutePath}")
        while (System.getProperty("start.keep") == "true") {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** The next screen the activity or the app starts, waiting a little for background work. */
    private fun waitForStart(activity: Activity): Intent? {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(activity).nextStartedActivity ?: shadowOf(activity.application).nextStartedActivity
            if (intent?.component != null) return intent
            if (System.getProperty("start.pair").isNullOrBlank()) return null
            Thread.sleep(100)
        }
        return null
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && !view.text.isNullOrBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
