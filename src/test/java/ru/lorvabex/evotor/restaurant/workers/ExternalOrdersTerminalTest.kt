/*
 * Runs the external-order worker end to end under Robolectric and checks the orders, actions and
 * notifications it leaves behind. setUp prepares WorkManager, signs in, stores three products of
 * different types in TerminalStore, turns queue numbers on and clears the last request time. Each
 * test starts a CloudServer through startServer, queues order JSON built by extOrder and position,
 * and turns loadExternalOrders on. It then waits with await until lastRequestTimeExternalOrder
 * equals the newest updatedAt it queued. push() forces an immediate pull. Results are read from
 * DatabaseHelper, from ActionsDBHelper through actions(), and from the shadow NotificationManager
 * through notifications().
 */
package ru.lorvabex.evotor.restaurant.workers

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.WorkInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.inventory.ProductItem.Product
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.pushNotifications.PushNotificationReceiver
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport.app
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport.await
import stubs.cloud.CloudServer
import java.math.BigDecimal
import java.util.UUID

/** External orders pulled from the cloud stand-in, forced by a push, and the error after three failures. */
@RunWith(RobolectricTestRunner::class)
class ExternalOrdersTerminalTest {

    /**
     * Stays null until startServer assigns it, so tearDown stops a server only when the test
     * started one.
     */
    private var server: CloudServer? = null
    /**
     * A getter, so every use fetches the database again from the DatabaseHelper singleton.
     */
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase
    private val settings get() = SettingsHelper(app)
    /**
     * Seconds, not milliseconds: createdAt and updatedAt in extOrder are offsets from it, and the
     * awaits compare lastRequestTimeExternalOrder with values such as now - 60.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun setUp() {
        CloudTestSupport.initWorkManager()
        CloudTestSupport.signIn()
        // Normal, unmarked-alcohol and marked-tobacco products; the first test sends one position
        // of each kind and a fourth with no product uuid.
        listOf(product("p-tea", "Чай", ProductType.NORMAL), product("p-beer", "Пиво", ProductType.ALCOHOL_NOT_MARKED),
            product("p-cig", "Сигареты", ProductType.TOBACCO_MARKED)).forEach { TerminalStore.putProduct(it) }
        // With queue numbers on, the pulled order is expected to get one, as
        // assertNotNull(order.queueNumber) checks.
        settings.printQueueNumberEnabled = true
        // Cleared so the awaits on equality with updatedAt only hold after this test's pulls have
        // run.
        settings.lastRequestTimeExternalOrder = null
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * Every seeded product costs 100.00, has no VAT and uses a piece measure with precision 0;
     * only uuid, name and type differ.
     */
    private fun product(uuid: String, name: String, type: ProductType) = Product(uuid, null, uuid, name, TaxNumber.NO_VAT, type,
        BigDecimal("100.00"), null, null, null, Measure("шт", 0, 0), null, null, null, null, null, null, null)

    /**
     * Stores the server in the field as well as returning it, which lets tearDown stop it.
     */
    private fun startServer() = CloudTestSupport.startCloud().also { server = it }

    /**
     * Broadcasts a push with event NewOrderEvent, which should start a pull at once instead of
     * waiting for the periodic one.
     */
    private fun push() {
        app.sendBroadcast(Intent(PushNotificationReceiver.ACTION_PUSH)
            .putExtra(PushNotificationReceiver.EXTRA_DATA, Bundle().apply { putString("event", "NewOrderEvent") }))
        // Idling the main looper delivers the broadcast to PushNotificationReceiver before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A null uuid is written as a bare JSON null, a uuid as a quoted string; position(null,
     * "Пирог", "NORMAL") gives "product_uuid": null. Each position has price 150 and quantity 2.
     */
    private fun position(uuid: String?, name: String, type: String) = """{"position": 1, "product_uuid": ${uuid?.let { "\"$it\"" }},
        "product_name": "$name", "product_code": null, "product_measureName": "шт", "product_measurePrecision": 0,
        "product_type": "$type", "product_tax": "NO_VAT", "price": 150, "priceWithDiscount": 150, "quantity": 2}"""

    /**
     * The id is uuid.hashCode() as a string and number is always 17, which the notification text
     * shows after the order id. createdAt is ten minutes before now, and the positions are joined
     * with ", ".
     */
    private fun extOrder(uuid: String, state: String, updatedAt: Long, vararg positions: String) = """{"uuid": "$uuid",
        "id": "${uuid.hashCode()}", "number": 17, "contacts": {"phone": "+79990001122", "email": null},
        "createdAt": ${now - 600}, "updatedAt": $updatedAt, "state": "$state", "comment": "Без лука",
        "positions": [${positions.joinToString()}]}"""

    /**
     * Types of the actions stored for the order's uuid, so tests can check which events the pull
     * recorded.
     */
    private fun actions(order: Order) = Action.selectByOrder(ActionsDBHelper.getInstance(app).readableDatabase, order.uuid).map { it.type }

    /**
     * Every notification the app has posted so far, read through the Robolectric shadow.
     */
    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun newOrderIsPulledForConfirmAndItsCancelArrivesByPush() {
        val uuid = UUID.randomUUID().toString()
        // Four positions: tea, unmarked beer, marked cigarettes, and a pie whose null uuid matches
        // no product.
        startServer().addOrder(extOrder(uuid, "new", now - 60, position("p-tea", "Чай", "NORMAL"),
            position("p-beer", "Пиво", "ALCOHOL_NOT_MARKED"), position("p-cig", "Сигареты", "TOBACCO_MARKED"),
            position(null, "Пирог", "NORMAL")))

        // switching the setting on starts the periodic pull
        settings.loadExternalOrders = true
        // Holds once the pull has reached updatedAt now - 60 and the order has at least five
        // actions, one for each action type checked below.
        await("external order", ::work) {
            settings.lastRequestTimeExternalOrder == now - 60 && Order.getByExternalUuid(db, uuid)?.let { actions(it).size >= 5 } == true
        }

        val order = Order.getByExternalUuid(db, uuid)!!
        assertEquals(Order.NextAction.confirm, order.nextAction)
        assertEquals("Сайт/бот/API", order.userName)
        assertNotNull(order.queueNumber)
        // Only tea and the pie become positions; the beer and cigarettes show up only as the
        // alcohol and marked-goods actions.
        assertEquals(listOf("Чай", "Пирог"), order.positions.map { it.productName })
        // Compared as a set, so neither order nor repeats matter; the pie with no product gives
        // both itemNotFound and addItemFreePrice.
        assertEquals(setOf(Action.Type.addPositionExternalOrder, Action.Type.externalOrderAlcoholReceived,
            Action.Type.externalOrderMarkedGoodsReceived, Action.Type.externalOrderItemNotFound, Action.Type.addItemFreePrice),
            actions(order).toSet())
        // Exactly one notification is posted for the new order; its text begins with the local id,
        // a slash and the order's number 17.
        assertTrue(notifications().single().extras.getString("android.text")!!.startsWith("Новый заказ №${order.getID()}/17"))

        // the site cancels it; a push pulls at once
        server!!.addOrder(extOrder(uuid, "canceled", now - 30))
        push()
        // Waits until the pull has moved to now - 30 and the stored order's nextAction is
        // canceled.
        await("cancel") {
            settings.lastRequestTimeExternalOrder == now - 30 && Order.getByExternalUuid(db, uuid)!!.nextAction == Order.NextAction.canceled
        }
        assertTrue(notifications().any { it.extras.getString("android.text")!!.startsWith("Отмена заказа") })
    }

    @Test
    fun paidUpdateOnlyNotifiesAndOrdersFirstSeenFinishedAreSkipped() {
        val uuid = UUID.randomUUID().toString()
        // A second order whose first state seen on the terminal is done.
        val old = UUID.randomUUID().toString()
        startServer().addOrder(extOrder(uuid, "new", now - 60, position("p-tea", "Чай", "NORMAL")))
        server!!.addOrder(extOrder(old, "done", now - 60, position("p-tea", "Чай", "NORMAL")))
        settings.loadExternalOrders = true
        // Both orders share updatedAt now - 60, so reaching it means the first pull handled both.
        await("external order") { settings.lastRequestTimeExternalOrder == now - 60 }

        // The same order again with state paid and a later updatedAt; the push forces the pull.
        server!!.addOrder(extOrder(uuid, "paid", now - 10, position("p-tea", "Чай", "NORMAL")))
        push()
        // The paid state is stored in externalDetails, not in nextAction.
        await("paid") { Order.getByExternalUuid(db, uuid)!!.externalDetails?.state?.name == "PAID" }

        // Paying does not move the order on; it still waits for confirm.
        assertEquals(Order.NextAction.confirm, Order.getByExternalUuid(db, uuid)!!.nextAction)
        assertTrue(notifications().any { it.extras.getString("android.text")!!.startsWith("Оплачен заказ") })
        // An order first seen already done is never saved.
        assertNull(Order.getByExternalUuid(db, old))
    }

    @Test
    fun thirdFailureInARowShowsErrorOnMainActivity() {
        // a good pull clears the count of failures
        startServer().addOrder(extOrder(UUID.randomUUID().toString(), "done", now - 60))
        settings.loadExternalOrders = true
        await("first pull") { settings.lastRequestTimeExternalOrder == now - 60 }
        // then the cloud's answer can't be read (an order number that isn't one): each pull fails
        server!!.addOrder(extOrder(UUID.randomUUID().toString(), "new", now - 30).replace("\"number\": 17", "\"number\": \"№17\""))
        // The activity is built after the bad order is queued and before the pushes, so the error
        // view's changes can be watched.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val error = activity.findViewById<TextView>(R.id.error_title_tv)

        // Three forced pulls. The error view stays GONE after the first two failures and turns
        // VISIBLE after the third.
        repeat(3) { attempt ->
            push()
            // a run counts its attempt as it starts; a failed one is enqueued again for a retry
            await("failure ${attempt + 1}", ::work) { work().single().let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
            // Lets the activity's main-thread updates run before the view is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(if (attempt < 2) View.GONE else View.VISIBLE, error.visibility)
        }
        // The message shown once the third failure is reached.
        assertEquals("Ошибка загрузки внешних заказов", error.text)
    }

    /**
     * Blocks on the WorkManager future for the unique work "update_external_order"; it is passed
     * to await and inspected in the failure test.
     */
    private fun work() = androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_external_order").get()
}
