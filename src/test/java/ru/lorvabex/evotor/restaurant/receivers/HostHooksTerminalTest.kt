/*
 * Drives the app's hooks that the terminal host calls, on Robolectric against a stub cloud server.
 * Each test first writes a paid order awaiting fiscalization through paidOrder and, in most tests,
 * opens it from the fiscalization list so that a sell receipt is open in TerminalStore. The
 * print-extras service is then asked for extras for that receipt, or the cash payment closes the
 * receipt and the test checks the order, the Actions journal and the cloud's copy of an external
 * order. The boot test puts catalogue data on the stub cloud, sends the boot broadcast and reads
 * the synced settings back. The Orders and Actions tables are emptied before each test, so counts
 * such as single() see only that test's rows.
 */
package ru.lorvabex.evotor.restaurant.receivers

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkManager
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.component.PaymentPerformer
import ru.evotor.framework.core.action.command.ReceiptCommands
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionAdd
import ru.evotor.framework.core.action.event.receipt.print_extra.PrintExtraRequiredEvent
import ru.evotor.framework.core.action.event.receipt.print_extra.PrintExtraRequiredEventResult
import ru.evotor.framework.core.action.processor.ActionProcessor
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.navigation.NavigationApi
import ru.evotor.framework.payment.PaymentSystem
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Payment
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.receipt.print_extras.PrintExtraPlacePrintGroupSummary
import ru.evotor.framework.receipt.print_extras.PrintExtraPlacePrintGroupTop
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.SplashScreenActivity
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Employee
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.rows
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentDetails
import ru.lorvabex.evotor.restaurant.qrpayment.SupportedPayment
import ru.lorvabex.evotor.restaurant.services.QueueInfoReceiptService
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport
import ru.lorvabex.evotor.restaurant.workers.ReceiptProcessorWorker
import ru.lorvabex.evotor.restaurant.workers.UpdateWorker
import stubs.cloud.CloudServer
import java.math.BigDecimal
import java.util.Date
import java.util.UUID

/** What the terminal host calls in the app: the print-extras service, the receipt-closed event and the boot broadcast. */
@RunWith(RobolectricTestRunner::class)
class HostHooksTerminalTest {

    /**
     * A getter, so each use reads CloudTestSupport.app again rather than keeping one instance from
     * construction time.
     */
    private val app get() = CloudTestSupport.app
    /**
     * Also a getter: every use asks DatabaseHelper for the writable database anew, so it follows
     * whatever app instance the current test runs with.
     */
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase
    /**
     * The uuid "user-1" is the same id that the Employee import and the boot-sync payload use, so
     * tip codes and employee lookups attach to this user.
     */
    private val user = User("user-1", "Иванова", "Анна", null, null, null, "role-admin", "Администратор")
    private lateinit var cloud: CloudServer

    @Before
    fun setUp() {
        // The stub cloud is started before the sign-in, and setUp keeps it in cloud so tearDown
        // can stop it after every test.
        cloud = CloudTestSupport.startCloud()
        CloudTestSupport.initWorkManager()
        CloudTestSupport.signIn("SETTINGS_MENU", "OPERATIONS_JOURNAL")
        // Positions are deleted before the orders they belong to, so no position row is left
        // pointing at a deleted order and the lists show only orders written by this test.
        listOf("OrderPosition", "Orders").forEach { db.execSQL("DELETE FROM $it") }
        // The journal is emptied so the polling loop in the external-order test finds only the
        // fiscalization action that the test itself causes.
        ActionsDBHelper.getInstance(app).writableDatabase.execSQL("DELETE FROM Actions")
    }

    @After
    fun tearDown() {
        cloud.stop()
    }

    /**
     * Runs every task queued on the main looper; it is called after UI actions and broadcasts so
     * that their posted work has run before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A phone-paid order awaiting fiscalization, with queue number 17. */
    private fun paidOrder(queue: Int? = 17): Order {
        // Price 250.00 at quantity 2 gives 500.00, which matches both the cash sum in
        // paymentDetails and the 500.00 that payCash pays later.
        val product = ProductItem.Product("p-soup", null, "1", "Борщ", TaxNumber.NO_VAT, ProductType.NORMAL, BigDecimal("250.00"),
            null, BigDecimal.TEN, null, Measure("шт", 0, 796), null, null, null, null, null, null, null)
        return Order(user, null).apply {
            setPositions(listOf(OrderPosition(uuid, product, BigDecimal("2"), null, null)))
            paymentDetails = PaymentDetails(mapOf(SupportedPayment.CASH to BigDecimal("500.00")))
            queueNumber = queue
            // The fiscalization list opened in tapInFiscalizationList waits for exactly one row,
            // and this order with this next action is expected to be that row.
            nextAction = Order.NextAction.fiscalization
            // write comes last, after every field is set, so the stored row holds the positions,
            // payment, queue number and next action together.
            write(db)
        }
    }

    /** The cashier taps the order in the "awaiting fiscalization" list: the app opens a sell receipt and the payment screen. */
    private fun tapInFiscalizationList(): MainActivity {
        // The splash screen is built first, and the intent it starts is then used to build
        // MainActivity, so the main screen gets whatever the splash screen passes on.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // Triggers the drawer menu item directly, as a tap on it would, to show the orders
        // awaiting fiscalization.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_requared_fiscalization_orders, 0)
        idle()
        // The list may fill after the idle call, so the test polls until exactly one row is shown
        // rather than reading it at once.
        CloudTestSupport.await("the order in the list") { main.rows(R.id.rv_orders).size == 1 }
        main.rows(R.id.rv_orders).single().performClick()
        idle()
        // The row tap must start an activity for a result, and that intent's action must be the
        // sell-receipt payment screen; otherwise the test fails here.
        val payment = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(NavigationApi.ACTION_SELL_RECEIPT_PAYMENT, payment.action)
        return main
    }

    @Test
    fun printExtrasAddTheTipQrAndTheQueueNumberToTheSellReceipt() {
        // A tip point id and the waiter's employee code are both set, so the service has data for
        // a tip QR; together with queue 17 this gives two extras.
        SettingsHelper(app).netMonetWPid = "wp-1"
        Employee.import(db, listOf(Employee(user.uuid, "emp-7")))
        paidOrder()
        tapInFiscalizationList()

        // The host asks the app's service for print extras before it prints the open sell receipt.
        val service = Robolectric.buildService(QueueInfoReceiptService::class.java).create().get()
        var answer: Bundle? = null
        // The receipt opened by the tap in the fiscalization list is the open SELL receipt whose
        // uuid goes into the event.
        val receiptUuid = TerminalStore.openReceipts[Receipt.Type.SELL]
        // processAction must return true; skip throws, so any skip fails the test, and onResult
        // keeps the bundle for the checks below.
        assertTrue(service.processAction("evo.v2.receipt.sell.printExtra.REQUIRED", PrintExtraRequiredEvent(receiptUuid).toBundle(),
            object : ActionProcessor.Callback {
                override fun skip() = throw AssertionError("skipped")
                override fun onResult(result: Bundle?) { answer = result }
            }))

        val extras = PrintExtraRequiredEventResult.from(answer)!!.extra
        // Checks the placement order as well as the kinds: the summary-group extra comes first and
        // the top-group extra second.
        assertEquals(listOf(PrintExtraPlacePrintGroupSummary::class.java, PrintExtraPlacePrintGroupTop::class.java), extras.map { it.printPlace.javaClass })
        assertTrue(extras.all { it.printables.isNotEmpty() })
    }

    @Test
    fun printExtrasAreSkippedWithoutQueueNumberAndTipPoint() {
        // Here the queue number is null and no tip point is set in this test, and the event bundle
        // is empty with no receipt uuid; skip must be called and onResult must not be.
        var skipped = false
        paidOrder(queue = null)
        tapInFiscalizationList()
        Robolectric.buildService(QueueInfoReceiptService::class.java).create().get()
            .processAction("evo.v2.receipt.sell.printExtra.REQUIRED", Bundle(), object : ActionProcessor.Callback {
                override fun skip() { skipped = true }
                override fun onResult(result: Bundle?) = throw AssertionError("printed extras")
            })
        assertTrue(skipped)
    }

    @Test
    fun aReceiptTheHostOpenedWithoutTheAppsExtraIsLeftAlone() {
        // The order is written but never tapped, so the only open receipt is the one opened
        // directly through ReceiptCommands below.
        val order = paidOrder()
        // The cashier sells on the terminal's own sale screen: the receipt has no extra of the app.
        ReceiptCommands.open(Receipt.Type.SELL, listOf(PositionAdd(order.positions.single().toPosition(app))), null, Date(), null)
        var skipped = false
        Robolectric.buildService(QueueInfoReceiptService::class.java).create().get()
            .processAction("evo.v2.receipt.sell.printExtra.REQUIRED", PrintExtraRequiredEvent(TerminalStore.openReceipts[Receipt.Type.SELL]).toBundle(),
                object : ActionProcessor.Callback {
                    override fun skip() { skipped = true }
                    override fun onResult(result: Bundle?) = throw AssertionError("printed extras")
                })
        // The service must skip a receipt it did not open, even though a paid order with queue 17
        // exists in the database.
        assertTrue(skipped)

        // Paying this receipt must leave the order still awaiting fiscalization and must queue no
        // ReceiptProcessorWorker work, since the receipt is not linked to the order.
        payCash("500.00")
        assertEquals(Order.NextAction.fiscalization, Order.select(db, order.uuid)!!.nextAction)
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(ReceiptProcessorWorker::class.java.name).get().isEmpty())
    }

    /** The cashier takes the payment on the terminal's screen; the host closes the receipt and broadcasts the event. */
    private fun payCash(sum: String) {
        // A cash payment system; payCash uses it both as the payment's system and as its
        // performer.
        val cash = PaymentSystem(PaymentType.CASH, "Наличные", "ru.evotor.paymentSystem.cash.base")
        // The map pairs one new Payment, with a random uuid, with the same amount, so the whole
        // sum is paid in cash in one payment.
        ReceiptCommands.payOpenReceipt(app, Receipt.Type.SELL,
            mapOf(Payment(UUID.randomUUID().toString(), BigDecimal(sum), cash, PaymentPerformer(cash, null, null, null, "Наличные"), null, null, null) to BigDecimal(sum)))
        idle()
    }

    @Test
    fun sellApiPaymentClosesTheReceiptAndTheReceiptEventMarksTheOrderDoneAndSendsItsExternalStateBack() {
        val order = paidOrder()
        // the order came from the site (an external order paid there)
        cloud.addOrder("""{"uuid": "ext-1", "state": "paid", "comment": null}""")
        db.execSQL("UPDATE Orders SET external_uuid = ? WHERE uuid = ?", arrayOf("ext-1", order.uuid))
        tapInFiscalizationList()

        payCash("500.00")
        // Only the receipt closed by the payment has a number, so single picks it among all the
        // receipts in TerminalStore.
        val receipt = TerminalStore.receipts.values.single { it.header.number != null }
        // The work name carries the receipt uuid, so the test waits only for the fiscalization
        // work of this one receipt.
        CloudTestSupport.awaitWork("fiscalization_worker_use_sell_api_${receipt.header.uuid}")
        idle()

        assertEquals(Order.NextAction.done, Order.select(db, order.uuid)!!.nextAction)
        // The journal row may be written after the work finishes, so the loop polls the Actions
        // table every 20 ms for up to 5000 ms; if it is still empty after that, single() below
        // fails.
        val end = System.currentTimeMillis() + 5000
        var actions = emptyList<Action>()
        while (actions.isEmpty() && System.currentTimeMillis() < end) {
            actions = Action.selectFilter(ActionsDBHelper.getInstance(app).writableDatabase, null, null, false); Thread.sleep(20)
        }
        assertEquals(Action.Type.fiscalizationSuccess, actions.single().type)
        // The journal entry keeps the closed receipt's number under receipt_number.
        assertEquals(receipt.header.number, actions.single().value!!.getString("receipt_number"))
        // Waits until the stub cloud's copy of ext-1 shows the done state that the app sent back.
        CloudTestSupport.await("the state sent back") { cloud.order("ext-1")!!.contains("\"state\":\"done\"") }
    }

    @Test
    fun deviceBootStartsTheCloudSync() {
        // The payload carries one feature, one employee with a tip code and a store tip point id;
        // the three assertions below read exactly these values back.
        cloud.putData("""{"features":["mobile"],"modificators":[],"modificator_groups":[],"tables":[],"products":[],
            "employees":[{"uuid":"user-1","rights":[],"netmonet_code":"emp-7"}],"settings":{"store":{"netmonet_wpid":"wp-1"}}}""")
        // Sent as the system would send it after a reboot; the app's boot receiver is expected to
        // schedule the sync.
        app.sendBroadcast(Intent("android.intent.action.BOOT_COMPLETED"))
        idle()
        // Waits for the unique UpdateWorker work to finish before the synced values are read.
        CloudTestSupport.awaitWork(UpdateWorker.WORK_NAME)

        assertEquals("wp-1", SettingsHelper(app).netMonetWPid)
        assertEquals(setOf("mobile"), SettingsHelper(app).features)
        assertEquals("emp-7", Employee.getNetMonetCode(db, "user-1"))
    }
}
