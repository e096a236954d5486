/*
 * Robolectric tests of the delivery button in OrderEditActivity's order actions panel. Each test
 * writes a kitchen-printed order with no table whose next action is payment. The versionCode of
 * the installed delivery package decides what the button does: with no package it opens
 * DeliveryAdScreen, version 1 gets an update alert, and versions 2 and 3 get a hand-over intent
 * started for a result. An OK result closes the editor, sets the next action to transferToDelivery
 * and journals it. A cancelled result leaves the order waiting for payment.
 */
package ru.lorvabex.evotor.restaurant

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.evotor.framework.TerminalStore
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import java.math.BigDecimal

/** An order waiting for payment handed over to the delivery app from OrderEditActivity's order panel. */
@RunWith(RobolectricTestRunner::class)
class DeliveryTerminalTest {

    /**
     * These are getters, so each access reads the application and helpers current for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase
    private val actionsDb get() = ActionsDBHelper.getInstance(app).writableDatabase
    private val soup = product("p-soup", "Борщ", "250.00")

    @Before
    fun setUp() {
        signInAdmin("SETTINGS_MENU", "OPERATIONS_JOURNAL")
        TerminalStore.putProduct(soup)
        // Order positions and orders are emptied, so each test sees only the order it writes.
        listOf("OrderPosition", "Orders").forEach { db.execSQL("DELETE FROM $it") }
        // The actions journal is a separate database and is cleared on its own.
        actionsDb.execSQL("DELETE FROM Actions")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A kitchen-printed order without a table: its next step is payment. */
    private fun printedOrder() = Order(admin, null).apply {
        // Setting quantityPrinted to quantity marks both portions as already sent to the kitchen.
        setPositions(listOf(OrderPosition(uuid, soup, BigDecimal("2"), null, null).apply { quantityPrinted = quantity }))
        nextAction = Order.NextAction.payment
        write(db)
    }

    /**
     * Idling lets the editor finish loading the order before its views are used.
     */
    private fun openOrder(order: Order) = openEditor(order.uuid).also { idle() }

    private fun OrderEditActivity.delivery() {
        // The button lives in the order actions fragment's view, and the assertion fails the test
        // if it is not visible.
        val button = orderActionsFragment.requireView().findViewById<View>(R.id.buttonDelivery)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        idle()
    }

    /**
     * Registers the package with Robolectric's package manager; the versionCode is the value the
     * tests vary.
     */
    private fun installDelivery(version: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "ru.lorvabex.evotor.delivery"
        // versionCode is deprecated in favour of longVersionCode, but it is still the field set
        // here.
        @Suppress("DEPRECATION")
        versionCode = version
    })

    private fun awaitMain(condition: () -> Boolean) {
        // Polls for up to five seconds, idling the main looper every 10 ms, for work that finishes
        // off the main thread.
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
        // The condition is checked once more after the loop, so a timeout fails the assertion.
        assertTrue(condition())
    }

    @Test
    fun orderHandedOverToTheDeliveryAppIsClosed() {
        installDelivery(3)
        val order = printedOrder()
        val activity = openOrder(order)
        activity.delivery()
        // The hand-over is started for a result, so it is taken from the started-for-result queue.
        val handOver = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("ru.lorvabex.evotor.delivery.ACTION_PROCESS_ORDER", handOver.action)
        // Parsing the extra as JSON fails the test if the extra is not valid JSON; the
        // re-serialised text must hold the order's uuid and the dish name.
        val sent = JSONObject(handOver.getStringExtra("order_container")!!).toString()
        assertTrue(sent, order.uuid in sent && "Борщ" in sent)

        // the delivery app took the order
        shadowOf(activity).receiveResult(handOver, Activity.RESULT_OK, null)
        // Idling runs the work the OK result set off.
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(Order.NextAction.transferToDelivery, Order.select(db, order.uuid)!!.nextAction)
        // The journal for this order must hold exactly one action, of type transferToDelivery.
        awaitMain { Action.selectByOrder(actionsDb, order.uuid).map { it.type } == listOf(Action.Type.transferToDelivery) }
    }

    @Test
    fun missingDeliveryAppShowsItsAdAndAnOldOneAsksForAnUpdate() {
        val order = printedOrder()
        val activity = openOrder(order)
        activity.delivery()
        // With no delivery package installed, the ad screen is started with a plain startActivity,
        // not for a result.
        val ad = shadowOf(activity).nextStartedActivity
        assertEquals(DeliveryAdScreen::class.java.name, ad.component!!.className)
        val screen = Robolectric.buildActivity(DeliveryAdScreen::class.java, ad).setup().get()
        assertEquals("Увеличьте продажи", screen.findViewById<TextView>(R.id.textViewTitle).text.toString())

        installDelivery(1)
        activity.delivery()
        assertEquals("Пожалуйста, обновите приложение Доставка.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // A null here shows the update alert started no activity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals(Order.NextAction.payment, Order.select(db, order.uuid)!!.nextAction)

        // a cancelled hand-over leaves the order waiting for payment, the button enabled again
        installDelivery(2)
        activity.delivery()
        // The cancellation is delivered against the hand-over intent just started.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(!activity.isFinishing)
        assertEquals(Order.NextAction.payment, Order.select(db, order.uuid)!!.nextAction)
    }
}
