/*
 * Checks two ways old orders leave the terminal's databases: the truncate screen, reached through
 * splash, main screen and settings, and the health check run by CheckDatabaseStatusWorker and
 * CheckDatabaseStatusUseCase. order() writes an order with one position into the main database and
 * one journal row into the actions database. It then moves the order's date_created back, so each
 * test builds exactly the ages it needs. setUp starts the cloud server, prepares WorkManager,
 * signs in a user with SETTINGS_MENU and OPERATIONS_JOURNAL, and empties the order, position and
 * journal tables, so counts never include another test's rows.
 */
package ru.lorvabex.evotor.restaurant.workers

import android.app.DatePickerDialog
import android.app.NotificationManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.SplashScreenActivity
import ru.lorvabex.evotor.restaurant.TruncateDatabaseActivity
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.usecase.CheckDatabaseStatusUseCase
import stubs.cloud.CloudServer
import java.math.BigDecimal
import java.util.Calendar

/** Database upkeep on the terminal: the truncate screen (from the general settings) and the weekly health check. */
@RunWith(RobolectricTestRunner::class)
class DatabaseUpkeepTerminalTest {

    /**
     * These are getters, so each use fetches the current application and helper database rather
     * than one captured when the test was built.
     */
    private val app get() = CloudTestSupport.app
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase
    private val actionsDb get() = ActionsDBHelper.getInstance(app).writableDatabase
    private val user = User("user-1", "Иванова", "Анна", null, null, null, "role-admin", "Администратор")
    private lateinit var cloud: CloudServer

    @Before
    fun setUp() {
        cloud = CloudTestSupport.startCloud()
        CloudTestSupport.initWorkManager()
        CloudTestSupport.signIn("SETTINGS_MENU", "OPERATIONS_JOURNAL")
        listOf("OrderPosition", "Orders").forEach { db.execSQL("DELETE FROM $it") }
        actionsDb.execSQL("DELETE FROM Actions")
    }

    @After
    fun tearDown() {
        cloud.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the current moment minus that many days with the time of day kept, so daysAgo(0) is
     * now.
     */
    private fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }

    /** An order with one position and one journal row, created [days] ago. */
    private fun order(days: Int, nextAction: Order.NextAction): Order {
        val product = ProductItem.Product("p-soup", null, "1", "Борщ", TaxNumber.NO_VAT, ProductType.NORMAL, BigDecimal("250.00"),
            null, BigDecimal.TEN, null, Measure("шт", 0, 796), null, null, null, null, null, null, null)
        // A new order for the signed-in user; its uuid links the position and the journal row
        // below.
        val order = Order(user, null)
        order.setPositions(listOf(OrderPosition(order.uuid, product, BigDecimal.ONE, null, null)))
        order.nextAction = nextAction
        order.write(db)
        // write() stores the creation time, and this update then moves it back by the given number
        // of days, in milliseconds.
        db.execSQL("UPDATE Orders SET date_created = ? WHERE uuid = ?", arrayOf<Any>(daysAgo(days).timeInMillis, order.uuid))
        // One journal row per order, so deletion in the actions database can be counted by
        // order_uuid.
        Action(order, Action.Type.checkPrinted, "Иванова Анна").write(actionsDb)
        return order
    }

    /**
     * Counts rows tied to one order in the given table of either database.
     */
    private fun count(database: android.database.sqlite.SQLiteDatabase, table: String, orderUuid: String): Int =
        database.rawQuery("SELECT COUNT(*) FROM $table WHERE order_uuid = ?", arrayOf(orderUuid)).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun truncateRemovesClosedOrdersUpToTheChosenDayWithPositionsAndJournalRows() {
        // With a cut-off 10 days ago, the 40- and 30-day closed orders fall before it. The 40-day
        // order still awaiting payment is not closed, and the 5-day one is after the cut-off, so 2
        // orders are removed.
        val oldDone = order(40, Order.NextAction.done)
        val oldCanceled = order(30, Order.NextAction.canceled)
        val oldOpened = order(40, Order.NextAction.payment)
        val recentDone = order(5, Order.NextAction.done)

        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The main screen is built from the intent the splash screen started, so it opens with
        // whatever the splash screen passed.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_settings, 0)
        idle()
        // Measuring and laying the pager out at 800 by 1280 gives it a size, so its pages are
        // created and the truncate button can be found.
        main.findViewById<View>(R.id.viewPager).let {
            it.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 800, 1280)
        }
        main.findViewById<Button>(R.id.truncateDatabaseButton).performClick()
        val start = shadowOf(main).nextStartedActivity
        assertEquals(TruncateDatabaseActivity::class.java.name, start.component?.className)

        val screen = Robolectric.buildActivity(TruncateDatabaseActivity::class.java, start).setup().get()
        val period = screen.findViewById<TextView>(R.id.periodTextView)
        (period.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(period) }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val day = daysAgo(10)
        // Calendar months are zero-based, so the picker takes get(Calendar.MONTH) as it is.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        idle()
        screen.findViewById<Button>(R.id.buttonDone).performClick()
        // While deletion runs, progress is shown and cancel is disabled.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.progressGroup).visibility)
        assertFalse(screen.findViewById<Button>(R.id.buttonCancel).isEnabled)

        CloudTestSupport.awaitWork("truncate_database_work")
        idle()
        // The screen finishes once the truncate work has completed and the looper has been idled.
        assertTrue(screen.isFinishing)
        // The toast text is also the assertion message, so a failure prints the whole toast.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Удалено заказов: 2."))
        for (gone in listOf(oldDone, oldCanceled)) {
            assertEquals(null, Order.select(db, gone.uuid))
            assertEquals(0, count(db, "OrderPosition", gone.uuid))
            assertEquals(0, count(actionsDb, "Actions", gone.uuid))
        }
        for (kept in listOf(oldOpened, recentDone)) {
            assertEquals(1, count(db, "OrderPosition", kept.uuid))
            assertEquals(1, count(actionsDb, "Actions", kept.uuid))
        }
    }

    @Test
    fun truncateNeedsTheSettingsGrant() {
        // signIn() with no grants leaves the role without SETTINGS_MENU.
        CloudTestSupport.signIn()
        order(40, Order.NextAction.done)
        val screen = Robolectric.buildActivity(TruncateDatabaseActivity::class.java, TruncateDatabaseActivity.newIntent(app)).setup().get()
        screen.findViewById<Button>(R.id.buttonDone).performClick()
        idle()
        assertEquals("Операция доступна только администратору", ShadowToast.getTextOfLatestToast())
        // The 40-day closed order is still counted up to now, so nothing was deleted.
        assertEquals(1, Order.countClosedOrders(db, daysAgo(0).time))
    }

    @Test
    fun weeklyHealthCheckNotifiesWhenOrdersAreOlderThan90Days() {
        order(100, Order.NextAction.done)
        CheckDatabaseStatusWorker.enqueuePeriodic(app) // as EvoApp schedules it on the terminal
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val end = System.currentTimeMillis() + 10_000
        // Polls by idling for at most 10 seconds of wall time, until the first notification is
        // posted.
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }

        val texts = notifications.allNotifications.map { it.extras.getCharSequence("android.text").toString() }
        // Exactly one notification is expected, with this text.
        assertEquals(listOf("Есть записи старше 90 дней."), texts)
    }

    @Test
    fun healthCheckRules() {
        order(80, Order.NextAction.done)
        order(120, Order.NextAction.payment) // only closed orders count as old
        // The closed order is 80 days old and the open one does not count, so no order is older
        // than 90 days and the result is Healthy.
        assertEquals(CheckDatabaseStatusUseCase.DatabaseCheckResult.Healthy, CheckDatabaseStatusUseCase().execute(app))
    }
}
