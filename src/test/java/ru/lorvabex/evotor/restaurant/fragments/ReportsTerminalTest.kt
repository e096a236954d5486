/*
 * Exercises the operations journal end to end. Actions are written straight into the actions
 * database and their dates are then back-dated by SQL. The terminal is started the way a launch
 * would start it, from SplashScreenActivity through MainActivity, and the journal is opened from
 * the drawer. The list is read after forcing a layout, then checked under three filters: the
 * default range, "dangerous only", and a range widened with the date picker.
 */
package ru.lorvabex.evotor.restaurant.fragments

import android.app.DatePickerDialog
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.SplashScreenActivity
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport
import stubs.cloud.CloudServer
import java.util.Calendar

/** The operations journal (ReportsFragment), opened from MainActivity's drawer: actions by date range and "dangerous only". */
@RunWith(RobolectricTestRunner::class)
class ReportsTerminalTest {

    /**
     * Both databases are reached through process-wide helpers; the getters re-read them on every
     * access.
     */
    private val app get() = CloudTestSupport.app
    private val actionsDb get() = ActionsDBHelper.getInstance(app).writableDatabase
    private val user = User("user-1", "Иванова", "Анна", null, null, null, "role-admin", "Администратор")
    private lateinit var cloud: CloudServer

    /**
     * Starts the cloud server and signs in with the rights the journal needs. It then empties
     * Actions so that only this test's rows are counted.
     */
    @Before
    fun setUp() {
        cloud = CloudTestSupport.startCloud()
        CloudTestSupport.signIn("SETTINGS_MENU", "OPERATIONS_JOURNAL")
        actionsDb.execSQL("DELETE FROM Actions")
    }

    @After
    fun tearDown() {
        cloud.stop()
    }

    /**
     * Robolectric's main looper is paused, so posted UI work (fragment commits, list updates) runs
     * only when idled here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Action.write stamps the current time, so the date is overwritten afterwards. For example,
     * daysAgo = 3 moves the row three calendar days back at the same time of day.
     */
    private fun action(order: Order, type: Action.Type, daysAgo: Int = 0, payload: JSONObject? = null) {
        val action = Action(order, type, "Иванова Анна", payload)
        action.write(actionsDb)
        val date = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.timeInMillis
        actionsDb.execSQL("UPDATE Actions SET date = ? WHERE uuid = ?", arrayOf<Any>(date, action.uuid))
    }

    /**
     * RecyclerView creates its row views only after measure and layout. Forcing a 1000×2000 pass
     * produces the rows that fit, and each row's tv_action text is returned in display order.
     */
    private fun MainActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.rv_actions)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_action).text.toString() }
    }

    @Test
    fun journalListsTheActionsOfTheChosenDaysAndTheDangerousOnes() {
        val db = DatabaseHelper.getInstance(app).writableDatabase
        val first = Order(user, null).apply { write(db) }
        val second = Order(user, null).apply { write(db) }
        // Two actions fall today on two different orders; the third, a cancellation with a reason
        // payload, is three days old and on the second order.
        action(first, Action.Type.checkPrinted)
        action(second, Action.Type.cancelCheck)
        action(second, Action.Type.cancelOrder, daysAgo = 3, payload = JSONObject().put("reason", "Гость ушёл"))

        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The intent that the splash started is handed to MainActivity, so the activity sees the
        // same extras as on a real launch.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_reports, 0)
        idle()
        assertEquals(app.getString(R.string.reports), main.title)
        // The default range covers only today, so the three-day-old cancellation is left out.
        assertEquals(2, main.rows().size)
        // The summary counts distinct orders and actions among the rows shown: two orders, one
        // action each.
        assertEquals("Заказов: 2, операций: 2", main.findViewById<TextView>(R.id.tv_orders_count).text.toString())

        main.findViewById<CheckBox>(R.id.cb_dangerous_only).performClick()
        idle()
        // Only cancelCheck counts as dangerous here; checkPrinted drops out.
        assertEquals(listOf(app.getString(R.string.cancel_check)), main.rows())

        main.findViewById<TextView>(R.id.tv_date_from).performClick()
        // Tapping the start date opens a DatePickerDialog; it is found through Robolectric's
        // record of the last dialog shown.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -3) }
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Both rows are dangerous and the list runs newest first: today's cancelled check sits
        // above the order cancelled three days ago.
        assertEquals(listOf(app.getString(R.string.cancel_check), app.getString(R.string.order_is_canceled)), main.rows())
        // Both remaining actions belong to the second order, hence one order and two operations.
        assertEquals("Заказов: 1, операций: 2", main.findViewById<TextView>(R.id.tv_orders_count).text.toString())
    }
}
