/*
 * Drives OrderEditActivity under Robolectric through an order's life on the terminal: splitting
 * positions off into a new order, an external order going from confirm through kitchen print, bill
 * and payment to done, and the credit-receipt path with a payback before the final payment. Each
 * test starts from cleared order tables and action journal, with a signed-in admin and two
 * catalogue products. Helpers click rows and buttons, drain the main looper with idle(), run the
 * queued print jobs through PrinterControllerService, and answer the terminal's payment screen.
 * Assertions read back the saved Order, TerminalStore's receipts, the printed texts and the Action
 * journal, which is polled because its writes land asynchronously.
 */
package ru.lorvabex.evotor.restaurant

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.lorvabex.evotor.restaurant.mobile.WorkKeepingJobScheduler
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.component.PaymentPerformer
import ru.evotor.framework.core.action.command.ReceiptCommands
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.navigation.NavigationApi
import ru.evotor.framework.payment.PaymentSystem
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.Payment
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.position.SettlementMethod
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.Order.NextAction
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder
import ru.lorvabex.evotor.restaurant.services.PrinterControllerService
import ru.lorvabex.evotor.restaurant.usecase.PaybackCreditReceiptUsecase
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport
import stubs.cloud.CloudServer
import java.math.BigDecimal
import java.util.Date
import java.util.UUID

/** An order's steps in OrderEditActivity (terminal): split, confirm → kitchen print → bill → payment → done, credit receipt. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkKeepingJobScheduler::class])
class OrderWorkflowTerminalTest {

    /**
     * A getter, so each access reads CloudTestSupport's current application rather than one
     * captured when the test object was built.
     */
    private val app get() = CloudTestSupport.app
    /**
     * Fetched on every use from the DatabaseHelper singleton, so setUp and the tests share the
     * app's own database.
     */
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase
    /**
     * Prices feed the payment sums: 2 × Борщ 250.00 + 1 × Чай 50.00 = 550.00 in the external-order
     * test.
     */
    private val tea = product("p-tea", "Чай", "50.00")
    private val borsch = product("p-borsch", "Борщ", "250.00")
    /**
     * Set only by the external-order test, so tearDown can stop a server that was started; it
     * stays null elsewhere.
     */
    private var cloud: CloudServer? = null

    @Before
    fun setUp() {
        CloudTestSupport.initWorkManager()
        // signInAdmin resets TerminalStore, so the products must be put after it or the reset
        // would wipe them.
        signInAdmin("SETTINGS_MENU")
        listOf(tea, borsch).forEach { TerminalStore.putProduct(it) }
        // Empties the order tables so that Order.selectOpened and the single() lookups in the
        // tests see only this test's orders.
        listOf("OrderPosition", "Orders", "Tables").forEach { db.execSQL("DELETE FROM $it") }
        // journal() reads every action, so it must start empty; the split test expects exactly one
        // divideOrder entry.
        ActionsDBHelper.getInstance(app).writableDatabase.execSQL("DELETE FROM Actions")
        // Cleared so printed.single() after the first kitchen print and the scheduler's enqueued
        // queue reflect only this test.
        DeviceServiceConnector.printed.clear(); WorkKeepingJobScheduler.reset()
        // receivers of earlier tests' screens are dropped: the app's broadcasts reach only this test's
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() { cloud?.stop() }

    /**
     * Clicks and results post work to the main looper; this runs it before the next step or
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Replaces the order's positions with one per pair at quantity q, then writes it so the editor
     * loads it from the database; apply returns the order itself for chaining.
     */
    private fun Order.with(vararg positions: Pair<ProductItem.Product, Int>) = apply {
        setPositions(positions.map { (p, q) -> OrderPosition(uuid, p, BigDecimal(q), null, null) })
        write(db)
    }

    /** OrderEditActivity opened as OrdersFragment opens a listed order. */
    private fun edit(order: Order) = openEditor(order.uuid).also { idle() }

    /**
     * Finds the row by its tv_name text (first throws if none matches) and clicks either a view
     * inside it, such as iv_increase, or the whole row.
     */
    private fun Activity.clickRow(name: String, childId: Int? = null, listId: Int = R.id.rv_positions) {
        val row = rows(listId).first { it.findViewById<TextView>(R.id.tv_name)?.text?.toString() == name }
        (childId?.let { row.findViewById<View>(it) } ?: row).performClick()
        idle()
    }

    /**
     * Looks only inside the actions fragment's view; requireView throws if that fragment has no
     * view yet.
     */
    private fun OrderEditActivity.actionButton(id: Int): View = orderActionsFragment.requireView().findViewById(id)

    /** "Далее" on the order panel, then the print jobs it queued, run as the host runs a JobIntentService. */
    private fun OrderEditActivity.next() {
        // Clicking queues print work with WorkKeepingJobScheduler instead of running it; the loop
        // below runs it.
        actionButton(R.id.btn_next).performClick()
        idle()
        // One service instance receives every queued job of this step.
        val service = Robolectric.buildService(PrinterControllerService::class.java).create().get()
        // Jobs are taken first-in, first-out; idling after each lets results posted to the main
        // thread apply, and the loop also picks up any job queued meanwhile.
        while (WorkKeepingJobScheduler.enqueued.isNotEmpty()) {
            WorkKeepingJobScheduler.handOver(service, WorkKeepingJobScheduler.enqueued.removeAt(0).second)
            idle()
        }
    }

    /**
     * Assumes the latest dialog is an AlertDialog; the cast fails otherwise.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Polls for at most 2 seconds: it stops once two reads 100 ms apart return the same count.
     * count starts at -1 so the first read can never match.
     */
    private fun journal(): List<Action.Type> {
        val end = System.currentTimeMillis() + 2000
        var count = -1
        while (System.currentTimeMillis() < end) { // writes are asynchronous: wait until they settle
            val now = Action.selectFilter(ActionsDBHelper.getInstance(app).writableDatabase, null, null, false).size
            if (now == count) break
            count = now; Thread.sleep(100)
        }
        // Types come back in selectFilter's order, which is why the external-order test compares
        // sorted lists.
        return Action.selectFilter(ActionsDBHelper.getInstance(app).writableDatabase, null, null, false).map { it.type }
    }

    /** The cashier pays the open receipt of [type] on the terminal's payment screen, which then answers the app. */
    private fun OrderEditActivity.payOnTerminal(type: Receipt.Type, sum: String) {
        // The payment screen is the last activity started for a result; its action must match the
        // receipt type.
        val screen = shadowOf(this).nextStartedActivityForResult
        assertEquals(if (type == Receipt.Type.SELL) NavigationApi.ACTION_SELL_RECEIPT_PAYMENT else NavigationApi.ACTION_PAYBACK_RECEIPT_PAYMENT, screen.intent.action)
        val cash = PaymentSystem(PaymentType.CASH, "Наличные", "ru.evotor.paymentSystem.cash.base")
        // Pays the open receipt in cash for the full sum, the way the terminal's payment screen
        // would.
        ReceiptCommands.payOpenReceipt(app, type, mapOf(Payment(UUID.randomUUID().toString(), BigDecimal(sum), cash,
            PaymentPerformer(cash, null, null, null, "Наличные"), null, null, null) to BigDecimal(sum)))
        idle()
        // Then delivers RESULT_OK to the editor as the closing payment screen would.
        shadowOf(this).receiveResult(screen.intent, Activity.RESULT_OK, null)
        idle()
    }

    /**
     * The last entry of TerminalStore's receipts, which these tests take as the receipt just
     * opened.
     */
    private fun lastReceipt() = TerminalStore.receipts.values.last()

    /** "Разделить заказ" on the actions page, [name] picked, "Продолжить". */
    private fun OrderEditActivity.splitOff(name: String) {
        // findViewById on the activity reaches the catalogue's btn_next, unlike actionButton,
        // which searches only the actions fragment.
        findViewById<View>(R.id.btn_next).performClick() // каталог → действия с заказом
        idle()
        actionButton(R.id.buttonDivide).performClick()
        idle()
        clickRow(name)
        // buttonContinue belongs to the positions fragment, where the picked rows were marked.
        orderPositionsFragment.requireView().findViewById<View>(R.id.buttonContinue).performClick()
        idle()
    }

    @Test
    fun splitMovesTheChosenPositionsToANewOrder() {
        // Tea 2 and borsch 1; only borsch is split off.
        val order = Order(admin, null).with(tea to 2, borsch to 1)
        val activity = edit(order)
        activity.splitOff("Борщ")

        // The original keeps only tea, both on screen and in the database.
        assertEquals(listOf("Чай"), activity.orderPositionsFragment.orderPositions.map { it.productName })
        assertEquals(listOf("Чай"), Order.select(db, order.uuid)!!.positions.map { it.productName })
        // single throws unless exactly one other opened order exists.
        val split = Order.selectOpened(db).single { it.uuid != order.uuid }
        // stripTrailingZeros makes, for example, 1.000 compare equal to 1, since BigDecimal
        // equality includes the scale.
        assertEquals(listOf("Борщ" to BigDecimal("1")), split.positions.map { it.productName to it.quantity.stripTrailingZeros() })
        assertEquals(listOf(Action.Type.divideOrder), journal())
        val logged = Action.selectFilter(ActionsDBHelper.getInstance(app).writableDatabase, null, null, false).single()
        // The journal entry records the uuid of the new order under new_order.
        assertEquals(split.uuid, logged.value!!.getJSONObject("new_order").getString("uuid"))
    }

    @Test
    fun aNewOrderSplitsIntoTwoSavedOrders() {
        // A null uuid opens an editor for an unsaved order.
        val activity = openEditor(null).also { idle() }
        listOf("Чай", "Борщ").forEach { activity.clickRow(it, listId = R.id.rv_products) }
        activity.splitOff("Борщ")

        val orders = Order.selectOpened(db).associate { o -> o.uuid to o.positions.map { it.productName } }
        assertEquals(listOf("Чай"), orders[activity.order!!.uuid])
        // Sorting on a Boolean puts false (the tea order) first, so the check ignores the map's
        // order; single() also requires one position per order.
        assertEquals(listOf(listOf("Чай"), listOf("Борщ")), orders.values.sortedBy { it.single() != "Чай" })
    }

    @Test
    fun externalOrderIsConfirmedPrintedBilledPaidAndDone() {
        val table = Table(3).apply { write(db) }
        // Kept in the field so tearDown stops it.
        val cloud = CloudTestSupport.startCloud().also { this.cloud = it }
        // The cloud holds ext-1 as new; the end of the test waits for it to read done.
        cloud.addOrder("""{"uuid":"ext-1","state":"new"}""")
        val ext = ExtOrder("ext-1", "1", 7, ExtOrder.Contacts("+79000000000", null), Date(), Date(), emptyList(), ExtOrder.State.NEW, null)
        val order = Order(ext, emptyList()).apply { tableUuid = table.uuid }.with(borsch to 2)
        val activity = edit(order)

        // Each next() advances nextAction: confirm → servicePrint → check → payment.
        activity.next() // confirm
        assertEquals(NextAction.servicePrint, Order.select(db, order.uuid)!!.nextAction)
        activity.next() // kitchen print of the changes
        // single works because setUp cleared printed and this is the first print.
        assertTrue(DeviceServiceConnector.printed.single().text.contains("Борщ"))
        assertEquals(NextAction.check, activity.order!!.nextAction)
        activity.next() // the bill
        assertTrue(DeviceServiceConnector.printed.last().text.contains("СЧЕТ"))
        assertEquals(NextAction.payment, activity.order!!.nextAction)

        // back to edit: the bill is cancelled, then the confirmation; only the added tea goes to the kitchen
        activity.actionButton(R.id.btn_back_to_edit).performClick()
        // The first back-to-edit cancels the bill, the second the confirmation, each behind a
        // confirmation dialog.
        confirmDialog()
        activity.actionButton(R.id.btn_back_to_edit).performClick()
        confirmDialog()
        activity.findViewById<View>(R.id.iv_open_menu).performClick() // the catalogue
        idle()
        activity.clickRow("Чай", listId = R.id.rv_products)
        // Returns from the catalogue to the actions panel before confirming again.
        activity.findViewById<View>(R.id.btn_next).performClick()
        // Confirm, then kitchen print.
        activity.next(); activity.next()
        val kitchen = DeviceServiceConnector.printed.last().text
        // The second kitchen ticket lists only the added tea, not the borsch already sent.
        assertTrue(kitchen.contains("Чай") && !kitchen.contains("Борщ"))
        activity.next()
        assertTrue(DeviceServiceConnector.printed.last().text.contains("СЧЕТ"))

        activity.next() // payment: a sell receipt on the terminal
        // The sell receipt combines both rounds: borsch 2 and tea 1.
        assertEquals(listOf("Борщ" to "2", "Чай" to "1"), lastReceipt().positions.map { it.name to it.quantity.stripTrailingZeros().toPlainString() })
        activity.payOnTerminal(Receipt.Type.SELL, "550.00")
        // The editor closes once the payment is accepted.
        assertTrue(activity.isFinishing)
        // The fiscalization work is named after the receipt uuid; the order reaches done only
        // after it runs.
        CloudTestSupport.awaitWork("fiscalization_worker_use_sell_api_${lastReceipt().header.uuid}")
        assertEquals(NextAction.done, Order.select(db, order.uuid)!!.nextAction)
        CloudTestSupport.await("the cloud told") { cloud.order("ext-1")!!.contains("\"done\"") }
        // Sorting compares the entries' counts, ignoring their order: confirmExternalOrder and
        // checkPrinted each appear twice.
        assertEquals(listOf(Action.Type.confirmExternalOrder, Action.Type.checkPrinted, Action.Type.cancelCheck, Action.Type.cancelConfirmExternalOrder,
            Action.Type.confirmExternalOrder, Action.Type.addPosition, Action.Type.checkPrinted, Action.Type.fiscalizationSuccess).sorted(), journal().sorted())
    }

    /** A table order with the credit receipt before payment, opened and kitchen-printed: its next step is the credit receipt. */
    private fun kitchenPrintedCreditOrder(): Pair<Order, OrderEditActivity> {
        // With this option the credit receipt comes before the final payment.
        SettingsHelper(app).checkBeforePaymentOption = SettingsHelper.CheckBeforePaymentOption.CREDIT_RECEIPT
        val order = Order(admin, Table(4).apply { write(db) }).with(borsch to 2)
        // One next() from the freshly opened editor; the callers then expect creditPrint.
        return order to edit(order).apply { next() }
    }

    @Test
    fun creditReceiptIsPaidThenDecreasedByAPaybackBeforeTheFinalPayment() {
        val (order, activity) = kitchenPrintedCreditOrder()
        assertEquals(NextAction.creditPrint, activity.order!!.nextAction)
        activity.next() // the credit receipt, paid on the terminal
        assertEquals(Receipt.Type.SELL, lastReceipt().header.type)
        // The credit receipt covers 2 × 250.00 = 500.00.
        activity.payOnTerminal(Receipt.Type.SELL, "500.00")
        val credit = Order.select(db, order.uuid)!!
        // The order remembers which receipt was the credit.
        assertEquals(lastReceipt().header.uuid, credit.creditReceiptUuid)
        assertEquals(NextAction.payment, credit.nextAction)

        // back to edit: only decreases, returned by a payback receipt of the credit
        activity.actionButton(R.id.btn_back_to_edit).performClick()
        confirmDialog()
        // Increasing is refused after a credit: the quantity stays at 2.
        activity.clickRow("Борщ", R.id.iv_increase)
        assertEquals(BigDecimal("2"), activity.orderPositionsFragment.orderPositions.single().quantity.stripTrailingZeros())
        // Decreasing to 1 is allowed; next() then opens a payback for the removed unit.
        activity.clickRow("Борщ", R.id.iv_decrease)
        activity.next()
        val payback = lastReceipt()
        assertEquals(Receipt.Type.PAYBACK, payback.header.type)
        assertEquals(listOf("Борщ" to "1"), payback.positions.map { it.name to it.quantity.stripTrailingZeros().toPlainString() })
        // The payback covers the removed unit: 1 × 250.00 = 250.00.
        activity.payOnTerminal(Receipt.Type.PAYBACK, "250.00")
        assertEquals(BigDecimal("1"), Order.select(db, order.uuid)!!.positions.single().quantity.stripTrailingZeros())
        assertEquals(NextAction.payment, Order.select(db, order.uuid)!!.nextAction)
        // containsAll allows other entries besides these three.
        assertTrue(journal().containsAll(listOf(Action.Type.creditReceiptPrint, Action.Type.editDecreaseOnly, Action.Type.creditReceiptRefundPrint)))

        // the final payment pays off the loan: one loan-payment line a position
        activity.next()
        val final = lastReceipt()
        assertEquals(Receipt.Type.SELL, final.header.type)
        // substringBefore(",") drops whatever follows the first comma in the line's name, leaving
        // "Платеж за Борщ".
        assertEquals(listOf("Платеж за Борщ" to BigDecimal.ONE), final.positions.map { it.name.substringBefore(",") to it.quantity.stripTrailingZeros() })
        // The final receipt pays off the loan rather than selling the dish again.
        assertTrue(final.positions.single().settlementMethod is SettlementMethod.LoanPayment)
    }

    @Test
    fun aCancelledCreditPaymentLeavesTheOrderAtTheCreditReceipt() {
        val (order, activity) = kitchenPrintedCreditOrder()
        activity.next() // the credit receipt; the cashier backs out of its payment
        val screen = shadowOf(activity).nextStartedActivityForResult
        // The payment screen answers RESULT_CANCELED, as when the cashier backs out.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        idle()

        val saved = Order.select(db, order.uuid)!!
        // No credit receipt is recorded, and the order stays at creditPrint with "Далее" enabled.
        assertEquals(null, saved.creditReceiptUuid)
        assertEquals(NextAction.creditPrint, saved.nextAction)
        assertTrue(activity.actionButton(R.id.btn_next).isEnabled)
        activity.next() // "Далее" prints the credit receipt again
        assertEquals(NavigationApi.ACTION_SELL_RECEIPT_PAYMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun paybackOfACreditTakesDecreasesOnly() {
        val order = Order(admin, null).with(tea to 2)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<PaybackCreditReceiptUsecase.Result>()
        // No changes at all yields NoChanges.
        PaybackCreditReceiptUsecase()(host, order, emptyList()) { results += it }
        // Passing a changed position yields a Failure carrying an IllegalArgumentException. No
        // idle() runs between the calls, so both callbacks must arrive synchronously.
        PaybackCreditReceiptUsecase()(host, order, listOf(OrderPosition(order.positions.single(), BigDecimal.ONE))) { results += it }
        assertEquals(PaybackCreditReceiptUsecase.Result.NoChanges, results[0])
        assertTrue((results[1] as PaybackCreditReceiptUsecase.Result.Failure).throwable is IllegalArgumentException)
        // Neither call opened a receipt.
        assertTrue(TerminalStore.receipts.isEmpty())
    }
}
