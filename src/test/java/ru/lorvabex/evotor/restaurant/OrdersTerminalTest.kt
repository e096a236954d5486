/*
 * Tests the terminal's start and its order lists: SplashScreenActivity handing over to
 * MainActivity, the drawer's per-state counters and lists, a reload on OrderChangedEvent, and new
 * orders with or without a floor plan. Each test signs in an admin with three grants, adds one
 * product and clears the order tables; orders are seeded straight into the database with a chosen
 * nextAction and no positions. Started intents are read from Robolectric shadows and built into
 * activities by hand, and the main looper is idled after each step so posted work has run.
 */
package ru.lorvabex.evotor.restaurant

import android.app.Activity
import android.content.ContentValues
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.evotor.framework.TerminalStore
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.data.TableArrangement
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import java.math.BigDecimal

/** Terminal: start, order lists and a new order, entered from SplashScreenActivity and MainActivity's drawer. */
@RunWith(RobolectricTestRunner::class)
class OrdersTerminalTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase

    @Before
    fun setUp() {
        // signInAdmin resets TerminalStore, so the product is added afterwards.
        signInAdmin("SETTINGS_MENU", "OPERATIONS_JOURNAL", "SERVICE_EXCHANGE")
        // The uuid differs from the name; the tests find the product only by its name, Борщ.
        TerminalStore.putProduct(product("p-soup", "Борщ", "250.00"))
        listOf("OrderPosition", "Orders", "Tables").forEach { db.execSQL("DELETE FROM $it") }
    }

    /**
     * Sets the state before writing, so the lists and counters see it on load.
     */
    private fun order(nextAction: Order.NextAction, table: Table? = null) =
        Order(admin, table).apply { this.nextAction = nextAction; write(db) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The launcher screen as the manifest starts it, and the main screen it opens. */
    private lateinit var mainScreen: ActivityController<MainActivity>

    /**
     * The splash screen must finish and start MainActivity. The main screen is built from that
     * intent, and its controller is kept so a test can stop and restart it.
     */
    private fun startTerminal(): MainActivity {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        mainScreen = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        return mainScreen.get().also { idle() }
    }

    private fun MainActivity.select(itemId: Int) {
        // Runs the menu item's action as a tap in the drawer would.
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
        idle()
    }

    /**
     * The counter lives in the menu item's action view; !! fails for an item that has none.
     */
    private fun MainActivity.counter(itemId: Int): TextView =
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(itemId).actionView!!.findViewById(R.id.counter)

    private fun Activity.orders(): RecyclerView = findViewById<RecyclerView>(R.id.rv_orders).also {
        // Measured and laid out at 1000×2000, like the rows helper, so the list binds its rows
        // before being read.
        it.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1000, 2000)
    }

    @Test
    fun terminalStartsToMainActivityWithDrawerAndOrderCounters() {
        // Two servicePrint and one payment give the opened counter 3; fiscalization gives 1; done
        // counts in neither.
        order(Order.NextAction.servicePrint); order(Order.NextAction.servicePrint); order(Order.NextAction.payment)
        order(Order.NextAction.fiscalization)
        order(Order.NextAction.done)

        val main = startTerminal()
        assertEquals(app.getString(R.string.opened_orders), main.title)
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        idle()

        assertEquals("3", main.counter(R.id.action_opened_orders).text.toString())
        assertEquals(View.VISIBLE, main.counter(R.id.action_opened_orders).visibility)
        assertEquals("1", main.counter(R.id.action_requared_fiscalization_orders).text.toString())
        // No confirm orders are seeded, so the external counter is hidden.
        assertEquals(View.GONE, main.counter(R.id.action_external_orders).visibility)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        assertTrue(menu.findItem(R.id.action_settings).isVisible)
        assertTrue(menu.findItem(R.id.action_closed_orders).isVisible)
        assertTrue(!menu.findItem(R.id.action_exit).isVisible)
        // The start screen lists the 3 opened orders.
        assertEquals(3, main.orders().adapter!!.itemCount)
    }

    @Test
    fun drawerListsOrdersByStateAndRefreshesOnOrderChangedEvent() {
        order(Order.NextAction.servicePrint); order(Order.NextAction.payment)
        order(Order.NextAction.done); order(Order.NextAction.transferToDelivery)
        val old = order(Order.NextAction.done)
        // Moves one done order 25 hours into the past (25 × 3 600 000 ms); the closed list is
        // expected to show 2 of the three finished orders.
        db.update("Orders", ContentValues().apply { put("date_created", System.currentTimeMillis() - 25 * 3600_000L) }, "uuid = ?", arrayOf(old.uuid))
        order(Order.NextAction.canceled)
        order(Order.NextAction.fiscalization)
        // The only confirm order, counted under external orders; the test later moves it to
        // opened.
        val external = order(Order.NextAction.confirm)
        val main = startTerminal()

        // linkedMapOf keeps this order, so the opened list is selected last and its title remains.
        val expected = linkedMapOf(
            R.id.action_closed_orders to 2, R.id.action_canceled_orders to 1,
            R.id.action_requared_fiscalization_orders to 1, R.id.action_external_orders to 1, R.id.action_opened_orders to 2
        )
        expected.forEach { (item, count) ->
            main.select(item)
            // The title serves as the failure message, naming the list that was wrong.
            assertEquals(main.title.toString(), count, main.orders().adapter!!.itemCount)
        }
        assertEquals(app.getString(R.string.opened_orders), main.title)

        // a waiter's phone or a worker changed an order: the list reloads
        external.apply { nextAction = Order.NextAction.servicePrint; write(db) }
        // The broadcast alone must reload the list: the opened count grows from 2 to 3.
        LocalBroadcastManager.getInstance(app).sendBroadcast(OrderChangedEvent(external.uuid).toIntent())
        idle()
        assertEquals(3, main.orders().adapter!!.itemCount)
    }

    @Test
    fun newOrderWithoutArrangementIsEditedSavedAndListedAsOpened() {
        val main = startTerminal()
        main.select(R.id.action_new_order)
        val start = shadowOf(main).nextStartedActivity
        assertEquals(OrderEditActivity::class.java.name, start.component?.className)

        // The main screen is stopped as when the editor covers it, so restarting it later brings a
        // fresh list.
        mainScreen.pause().stop()
        val activity = Robolectric.buildActivity(OrderEditActivity::class.java, start).setup().get()
        idle()
        assertEquals("Без стола", activity.findViewById<TextView>(R.id.table_text_btn).text.toString())
        // Rows without tv_name compare as an empty string and are skipped.
        activity.clickRow(R.id.rv_products) { (it.findViewById<TextView>(R.id.tv_name)?.text ?: "") == "Борщ" }
        // The first position row's increase button raises borsch to 2.
        activity.clickRow(R.id.rv_positions, R.id.iv_increase) { true }
        assertEquals(BigDecimal("2"), activity.orderPositionsFragment.orderPositions.single().quantity.stripTrailingZeros())

        activity.findViewById<View>(R.id.btn_next).performClick() // каталог → действия с заказом
        idle()
        // The actions panel's "Далее" saves the order as servicePrint.
        activity.orderActionsFragment.requireView().findViewById<View>(R.id.btn_next).performClick()
        idle()

        val saved = Order.selectOpened(db).single()
        assertEquals(Order.NextAction.servicePrint, saved.nextAction)
        assertEquals("Борщ", saved.positions.single().productName)
        // No floor plan is set, so the order has no table.
        assertNull(saved.tableUuid)
        activity.finish()
        // Coming back to the main screen reloads it with the saved order.
        mainScreen.restart().start().resume() // back on the main screen
        idle()
        assertEquals(1, main.orders().adapter!!.itemCount)
    }

    @Test
    fun newOrderWithArrangementTakesTheTableFromTheFloorPlan() {
        val table = Table(5).apply { name = "Веранда 5"; write(db) }
        SettingsHelper(app).apply {
            // Online mode with an arrangement makes a new order pick its table on
            // TablesShowActivity first.
            isOnlineMode = true
            tableArrangement = TableArrangement("file:///plan.png", mapOf(table.uuid to TableArrangement.TablePlacement(10f, 10f, 50f, 50f)))
        }
        val main = startTerminal()
        main.select(R.id.action_new_order)
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(TablesShowActivity::class.java.name, pick.component?.className)

        val plan = Robolectric.buildActivity(TablesShowActivity::class.java, pick).setup().get()
        idle()
        // Choosing spinner item 1 selects the table and finishes the plan screen.
        plan.findViewById<Spinner>(R.id.spinnerTables).setSelection(1)
        idle()
        assertTrue(plan.isFinishing)
        // The plan's result is handed back to MainActivity by hand, which then starts the editor.
        shadowOf(main).receiveResult(pick, shadowOf(plan).resultCode, shadowOf(plan).resultIntent)
        idle()

        val edit = Robolectric.buildActivity(OrderEditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        // The editor takes the chosen table and shows its name.
        assertEquals(table.uuid, edit.order!!.tableUuid)
        assertEquals("Веранда 5", edit.findViewById<TextView>(R.id.table_text_btn).text.toString())

        // "без стола" on the plan
        main.select(R.id.action_new_order)
        val again = shadowOf(main).nextStartedActivityForResult.intent
        val plan2 = Robolectric.buildActivity(TablesShowActivity::class.java, again).setup().get()
        // buttonNoTable ends the plan with no table, so the next editor's order has no tableUuid.
        plan2.findViewById<View>(R.id.buttonNoTable).performClick()
        shadowOf(main).receiveResult(again, shadowOf(plan2).resultCode, shadowOf(plan2).resultIntent)
        idle()
        val noTable = Robolectric.buildActivity(OrderEditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertNull(noTable.order!!.tableUuid)
    }

    /** Clicks the first row of a list (or a view in it) that matches. */
    private fun Activity.clickRow(listId: Int, childId: Int? = null, match: (View) -> Boolean) {
        // first throws if no row matches.
        val row = rows(listId).first(match)
        (childId?.let { row.findViewById<View>(it) } ?: row).performClick()
        idle()
    }
}
