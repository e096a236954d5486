/*
 * Runs the voice kiosk screens on Robolectric with a four-item catalogue in the kiosk's database
 * and a shadowed speech recognition service. The first test follows the splash screen before and
 * after the kiosk is paired. The others open VoiceOrderActivity, speak through speak or tap quick,
 * catalogue and choice rows, and read the cart back through cartLines. speak presses and releases
 * the microphone button with touch events, and the recognizer's results arrive only after the
 * release. idle advances the main looper by 50 ms after each step so that lists lay out before
 * their children are read.
 */
package ru.lorvabex.evotor.restaurant.voice

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.SplashScreenActivity
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.LoopbackTerminal
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceOrderActivity
import ru.lorvabex.evotor.restaurant.voice.ui.VoiceSetupActivity

/** Voice kiosk start and push-to-talk through Android's SpeechRecognizer into the draft cart. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class VoiceOrderKioskTest {

    /**
     * Robolectric gives each test a fresh application, so these settings start empty until
     * setUpKiosk fills them.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsHelper(app)

    @Before
    fun setUp() {
        // The kiosk's catalogue, as getData from the terminal leaves it
        Product.import(DatabaseHelper.getInstance(app).writableDatabase, listOf(
            LoopbackTerminal.product("p-cap", "Капучино", "150.00"),
            LoopbackTerminal.product("p-latte", "Латте", "170.00"),
            LoopbackTerminal.product("p-black", "Чай черный", "90.00"),
            LoopbackTerminal.product("p-green", "Чай зеленый", "90.00")).map(::Product))
        // The host offers a recognition service, as a phone with a speech app does.
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        // Registers a recognition service so that SpeechRecognizer finds one; without it the
        // microphone button has no recognizer to start.
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    @After
    fun tearDown() {
        // Clears the last shadow recognizer and LoopbackTerminal's databases, so the catalogue and
        // cart do not carry over into the next test.
        ShadowSpeechRecognizer.reset()
        LoopbackTerminal.resetDatabases()
    }

    @Test
    fun theKioskStartsToSetupThenStraightToOrdering() {
        // With no pairing saved, the splash screen must send the kiosk to setup first.
        assertEquals(VoiceSetupActivity::class.java.name, startedBy(SplashScreenActivity::class.java))
        setUpKiosk()
        // Once the kiosk is paired, the same splash screen goes straight to ordering.
        assertEquals(VoiceOrderActivity::class.java.name, startedBy(SplashScreenActivity::class.java))
    }

    @Test
    fun twoSpokenProductsBecomeTwoLinesAndPlusMinusChangeThem() {
        val screen = openOrderScreen()
        speak(screen, "капучино и латте")
        // Each spoken name adds one line with quantity 1, in the order the names were spoken.
        assertEquals(listOf("Капучино 1", "Латте 1"), cartLines(screen))
        assertTrue(screen.findViewById<View>(R.id.orderSheetCard).isShown)

        // Row 1 is Латте, raised to 2; row 0 is Капучино at quantity 1, and decreasing it removes
        // the line, which leaves only "Латте 2".
        cartRow(screen, 1).findViewById<View>(R.id.iv_increase).performClick()
        idle()
        cartRow(screen, 0).findViewById<View>(R.id.iv_decrease).performClick()
        idle()
        assertEquals(listOf("Латте 2"), cartLines(screen))
    }

    @Test
    fun anAmbiguousNameAsksWhichProductAndTheTapAddsIt() {
        val screen = openOrderScreen()
        // "два чая" matches both teas, so a choice sheet opens while the quantity 2 is held for
        // the chosen product.
        speak(screen, "два чая")
        val sheet = screen.findViewById<RecyclerView>(R.id.rvProducts)
        assertTrue(screen.findViewById<View>(R.id.layoutProductSheet).isShown)
        assertEquals(setOf("Чай черный", "Чай зеленый"), names(sheet).toSet())

        rowNamed(sheet, "Чай зеленый").performClick()
        idle()
        // The tapped tea enters the cart with the spoken quantity 2, and the choice sheet is then
        // hidden.
        assertEquals(listOf("Чай зеленый 2"), cartLines(screen))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutProductSheet).visibility)
    }

    @Test
    fun aQuickProductAndACatalogueProductAreAddedByATap() {
        // The quick list keeps the order of these ids, latte first, whatever the catalogue order
        // is.
        settings.voiceQuickProductIds = listOf("p-latte", "p-cap")
        val screen = openOrderScreen()
        val quick = screen.findViewById<RecyclerView>(R.id.rvQuickProducts)
        assertEquals(listOf("Латте", "Капучино"), names(quick))
        rowNamed(quick, "Капучино").performClick()
        idle()
        assertEquals(listOf("Капучино 1"), cartLines(screen))

        // The catalogue opens over the order; a tap on a product card adds it, and "go to order"
        // returns to the cart.
        screen.findViewById<View>(R.id.includeCatalogButton).performClick()
        idle()
        val catalog = screen.findViewById<RecyclerView>(R.id.rvCatalog)
        rowNamed(catalog, "Латте").findViewById<View>(R.id.cardProduct).performClick()
        idle()
        screen.findViewById<View>(R.id.buttonGoToOrder).performClick()
        idle()
        // The quick-product line added earlier stays, and the catalogue product is added after it.
        assertEquals(listOf("Капучино 1", "Латте 1"), cartLines(screen))
    }

    /** As VoiceSetupActivity leaves the kiosk: paired, employee chosen, microphone allowed. */
    private fun setUpKiosk() {
        settings.mobileMasterAddress = "127.0.0.1"
        settings.mobileToken = LoopbackTerminal.TOKEN
        // A fixed waiter is saved as the kiosk's chosen employee.
        settings.mobileUser = User("u-anna", "Петрова", "Анна", null, null, null, "r-waiter", "Официант")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Returns the class name of the activity the given screen started, or null if it started none.
     */
    private fun startedBy(cls: Class<out Activity>): String? {
        val activity = Robolectric.buildActivity(cls).setup().get()
        idle()
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    private fun openOrderScreen(): VoiceOrderActivity {
        setUpKiosk()
        // idle runs after setup so the screen's first layout and posted work are done before the
        // test reads views.
        return Robolectric.buildActivity(VoiceOrderActivity::class.java).setup().get().also { idle() }
    }

    /** Holds the microphone button, the recognizer hears [text], then the button is released. */
    private fun speak(screen: Activity, text: String) {
        val button = screen.findViewById<View>(R.id.buttonVoiceToggle)
        // Press, ready, release, then results: the results come only after the release, as with
        // push-to-talk.
        touch(button, MotionEvent.ACTION_DOWN)
        idle()
        // The ACTION_DOWN above must have created the recognizer; getLatestSpeechRecognizer
        // returns that instance.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        idle()
        touch(button, MotionEvent.ACTION_UP)
        idle()
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
        idle()
    }

    private fun touch(view: View, action: Int) {
        // Down and event time are both now, at point (1,1) inside the button, with no meta state.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
    }

    /** Runs the main looper, letting a frame pass so lists lay out. */
    private fun idle() {
        // idleFor moves the looper clock on by 50 ms, so delayed tasks such as the next layout
        // pass also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * The index counts laid-out child views, not adapter positions, so it works only while every
     * row fits on the large screen set in Config.
     */
    private fun cartRow(screen: Activity, index: Int): View =
        screen.findViewById<RecyclerView>(R.id.rvPositions).getChildAt(index)

    private fun cartLines(screen: Activity): List<String> {
        val list = screen.findViewById<RecyclerView>(R.id.rvPositions)
        // Reads the name and count of each laid-out row, so the result follows what the cart list
        // shows on screen.
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            "${it.findViewById<TextView>(R.id.tv_name).text} ${it.findViewById<TextView>(R.id.tv_count).text}"
        }
    }

    private fun names(list: RecyclerView): List<String> =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textName).text.toString() }

    private fun rowNamed(list: RecyclerView, name: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textName).text == name }
}
