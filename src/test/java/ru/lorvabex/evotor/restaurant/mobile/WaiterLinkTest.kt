/*
 * Drives the waiter phone's client code against a LoopbackTerminal in the same JVM, so each
 * request crosses a real loopback socket to the terminal's MobileServer. setUp starts the terminal
 * and writes the phone's pairing (address, token, employee) into the phone's own settings, while
 * the terminal keeps its settings in prefixed preferences. tearDown stops the server, resets the
 * terminal store and both database singletons, and clears printed documents and kept jobs. Replies
 * are posted to the main looper, so every wait goes through awaitMain, which idles that looper
 * until a condition holds or fails after ten seconds.
 */
package ru.lorvabex.evotor.restaurant.mobile

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.math.BigDecimal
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.OrderEditActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.rows
import ru.lorvabex.evotor.restaurant.openEditor
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.LoopbackTerminal.Companion.awaitMain
import ru.lorvabex.evotor.restaurant.mobile.data.ErrorResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetUsersResponse
import ru.lorvabex.evotor.restaurant.mobile.net.ApiException
import ru.lorvabex.evotor.restaurant.mobile.net.MobileClientHelper
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotor.restaurant.providers.MobileProvider
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentDetails
import ru.lorvabex.evotor.restaurant.services.PrinterControllerService
import ru.lorvabex.evotor.restaurant.qrpayment.SupportedPayment
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.Receipt

/** The waiter phone's link to a terminal's MobileServer on loopback, the paid order sent on included. */
@RunWith(RobolectricTestRunner::class)
class WaiterLinkTest {

    /**
     * The phone's context. The terminal wraps the same application but renames its preference
     * files, so phone and terminal settings stay apart while the SQLite database is shared.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val terminal = LoopbackTerminal()
    private val phone = SettingsHelper(app)

    @Before
    fun setUp() {
        // start() writes the terminal's token and mobile feature, stores users, role and product,
        // grants rights and opens the server, so the phone's first request has something to reach.
        terminal.start()
        // The phone's pairing as activation leaves it: loopback address, the same token the
        // terminal holds, and the employee who has the mobile right.
        phone.mobileMasterAddress = "127.0.0.1"
        phone.mobileToken = LoopbackTerminal.TOKEN
        phone.mobileUser = terminal.waiter
    }

    @After
    fun tearDown() {
        // Closes the server and joins it for up to two seconds, then clears the store and drops
        // the database singletons, so the next test opens a fresh database.
        terminal.stop()
        DeviceServiceConnector.printed.clear()
        // Clears the static list of kept work and androidx's per-service enqueuer cache, whose
        // entries hold this test's scheduler.
        WorkKeepingJobScheduler.reset()
    }

    /**
     * Requests the terminal's user list and waits for the callback; a refused call gives the
     * exception and a null response, an accepted one the response.
     */
    private fun users(): Pair<GetUsersResponse?, Exception?> {
        var result: Pair<GetUsersResponse?, Exception?>? = null
        MobileClientHelper(app).getUsers(85) { r, e -> result = r to e }
        // result is set by a callback posted to the main looper, so only idling that looper lets
        // it arrive.
        awaitMain { result != null }
        return result!!
    }

    /**
     * Records an AbstractProvider callback: success and failed store their argument and done sets
     * the flag tests wait on, after which value or error is checked.
     */
    private class Result<T> : AbstractProvider.Callback<T> {
        var value: T? = null; var error: Throwable? = null; var done = false
        override fun success(result: T) { value = result }
        override fun failed(error: Throwable) { this.error = error }
        override fun done() { done = true }
    }

    @Test
    fun anOrderSavedOnThePhoneLandsInTheTerminalAndIsListedBack() {
        // Turns on the terminal's queue numbers; the assertion below expects 1 for the first order
        // in the fresh database.
        terminal.settings.printQueueNumberEnabled = true
        var loaded = false
        // Fills the phone's catalogue from the terminal before the order is built from it.
        MobileClientHelper(app).getData { r, e -> assertNull(e); loaded = r != null }
        awaitMain { loaded }
        // source is the framework product the cached row was built from; its price shows 170.00
        // came across intact.
        val latte = Product.selectAll(DatabaseHelper.getInstance(app).writableDatabase).single { it.uuid == terminal.latte.uuid }.source
        assertEquals(BigDecimal("170.00"), (latte as ru.evotor.framework.inventory.ProductItem.Product).price)

        val order = Order(terminal.waiter, null)
        order.setPositions(listOf(OrderPosition(order.uuid, latte, BigDecimal(2), null, null)))
        val provider = AbstractProvider.getInstance(app)
        // With a paired phone the provider factory returns the mobile provider, so saveOrder below
        // travels over the socket.
        assertTrue(provider is MobileProvider)
        val saved = Result<Order>()
        provider.saveOrder(order, saved)
        awaitMain { saved.done }
        assertNull(saved.error)

        // On the terminal: the order with its queue number, and the added position in the journal
        val landed = Order.select(terminal.database, order.uuid)!!
        // The stored quantity may carry extra scale, so stripTrailingZeros turns e.g. 2.000 into 2
        // before comparing.
        assertEquals(Order.NextAction.servicePrint, landed.nextAction)
        assertEquals(1, landed.queueNumber)
        assertEquals(BigDecimal(2), landed.positions.single().quantity.stripTrailingZeros())
        val journal = ActionsDBHelper.getInstance(app).writableDatabase
        // The journal is written asynchronously on the terminal, so it is polled rather than read
        // once.
        awaitMain { Action.selectByOrder(journal, order.uuid).isNotEmpty() }

        val opened = Result<List<Order>>()
        provider.selectOpenedOrders(opened)
        awaitMain { opened.done }
        // The database starts empty in each test, so this order is the only open one listed back.
        assertEquals(listOf(order.uuid), opened.value?.map { it.uuid })
    }

    /** The phone's catalogue cache, as AuthorizationActivity fills it. */
    private fun loadCatalogue() {
        var loaded = false
        MobileClientHelper(app).getData { r, e -> assertNull(e); loaded = r != null }
        awaitMain { loaded }
    }

    /** OrderEditActivity opened as the phone's order list opens it. */
    private fun edit(uuid: String?): OrderEditActivity {
        // openEditor starts the screen as the order list does, null meaning a new order; the order
        // itself is set later on the main looper.
        return openEditor(uuid).also { screen -> awaitMain { screen.order != null } }
    }

    /**
     * Clicks the row of listId whose name text equals name, or the child view childId inside it;
     * waits for the row because the list fills asynchronously, then idles so the click's effects
     * run.
     */
    private fun OrderEditActivity.tap(listId: Int, name: String, childId: Int? = null) {
        fun row() = rows(listId).firstOrNull { it.findViewById<TextView>(R.id.tv_name)?.text?.toString() == name }
        awaitMain { row() != null }
        row()!!.let { r -> childId?.let { r.findViewById<View>(it) } ?: r }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** "Далее" on the panel shown: the catalogue's opens the order's, the order's takes the next step. */
    private fun OrderEditActivity.next() {
        // Several panels share the activity; only a visible fragment's Далее button is clicked,
        // and firstNotNullOf throws if none shows one.
        supportFragmentManager.fragments.filter { !it.isHidden }.firstNotNullOf { it.view?.findViewById<View>(R.id.btn_next) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs enqueued work as the host does: the declared service created, its work handed over on a worker thread. */
    private fun runPrintJob(intent: Intent) {
        // Robolectric creates the service; handOver calls its protected onHandleWork by reflection
        // on a worker thread, waiting at most ten seconds.
        WorkKeepingJobScheduler.handOver(Robolectric.buildService(PrinterControllerService::class.java).create().get(), intent)
    }

    @Test
    @Config(shadows = [WorkKeepingJobScheduler::class])
    fun aNewOrderFromThePhoneIsKitchenPrintedOnTheTerminal() {
        // enqueued is static and shared across tests, so it is cleared here too; a leftover item
        // would break single() below.
        WorkKeepingJobScheduler.reset()
        loadCatalogue()
        val screen = edit(null)
        // Two taps on the same product yield one position with quantity 2, matched below as "=2".
        screen.tap(R.id.rv_products, "Латте"); screen.tap(R.id.rv_products, "Латте")
        // The first next leaves the catalogue for the order panel, the second saves the order and
        // finishes the screen.
        screen.next(); screen.next()
        awaitMain { screen.isFinishing }

        // Auto service print is on (the default): the terminal queues the kitchen print of the new positions
        val (service, work) = WorkKeepingJobScheduler.enqueued.single()
        assertEquals(PrinterControllerService::class.java.name, service)
        runPrintJob(work)
        val text = DeviceServiceConnector.printed.single().text
        // The escaped dot and \s+ let the padding between name and quantity vary.
        listOf("СЕРВИС-ПЕЧАТЬ", "Официант: Петрова Анна", "1\\. Латте\\s+=2")
            .forEach { assertTrue("no \"$it\" in\n$text", Regex(it).containsMatchIn(text)) }
        // After the kitchen print has run, the terminal moves the order on to payment.
        assertEquals(Order.NextAction.payment, Order.select(terminal.database).single().nextAction)
    }

    @Test
    fun aTerminalOrderEditedOnThePhoneIsSavedBack() {
        // Written straight into the terminal's database so the phone opens an existing order
        // rather than a new one.
        val order = Order(terminal.waiter, null)
        order.setPositions(listOf(OrderPosition(order.uuid, terminal.latte, BigDecimal.ONE, null, null)))
        order.write(terminal.database)
        loadCatalogue()

        val screen = edit(order.uuid)
        // The increase icon inside the position row takes the quantity from 1 to 2.
        screen.tap(R.id.rv_positions, "Латте", R.id.iv_increase)
        screen.next(); screen.next()
        awaitMain { screen.isFinishing }

        assertEquals(BigDecimal(2), Order.select(terminal.database, order.uuid)!!.positions.single().quantity.stripTrailingZeros())
        // The terminal journals the one added, as it finds the change against its own order
        val journal = ActionsDBHelper.getInstance(app).writableDatabase
        awaitMain { Action.selectByOrder(journal, order.uuid).any { it.type == Action.Type.addPosition } }
        val added = Action.selectByOrder(journal, order.uuid).single { it.type == Action.Type.addPosition }
        // The journalled quantity is the difference, 2 − 1 = 1; compareTo ignores scale, so 1, 1.0
        // or 1.000 from the JSON value all match.
        assertEquals(0, BigDecimal.ONE.compareTo(BigDecimal(added.value!!.get("quantity").toString())))
    }

    @Test
    fun aQrPaidOrderSentToTheTerminalIsFiscalizedThere() {
        // Prepares WorkManager in the test process, since the terminal hands the received order to
        // a worker.
        CloudTestSupport.initWorkManager()
        val order = Order(terminal.waiter, null)
        order.setPositions(listOf(OrderPosition(order.uuid, terminal.latte, BigDecimal(2), null, null)))
        // The payment already settled on the phone: 340.00 for two lattes at 170.00, plus a phone
        // contact for the receipt.
        order.paymentDetails = PaymentDetails(mapOf(SupportedPayment.QRPAY to BigDecimal("340.00")), phone = "+79000000000")
        order.nextAction = Order.NextAction.sendToTerminal
        val sent = Result<Order>()
        // A MobileProvider built directly, without going through the factory.
        MobileProvider(app).saveOrder(order, sent)
        awaitMain { sent.done }
        assertNull(sent.error)

        // FiscalizationWorker on the terminal prints the sell receipt paid electronically
        awaitMain { Order.select(terminal.database, order.uuid)?.nextAction == Order.NextAction.done }
        // The store keeps each receipt the terminal registers; exactly one sell receipt is
        // expected.
        val receipt = TerminalStore.receipts.values.single()
        assertEquals(Receipt.Type.SELL, receipt.header.type)
        assertEquals("+79000000000", receipt.header.clientPhone)
        val payment = receipt.printDocuments.single().payments.entries.single()
        assertEquals(PaymentType.ELECTRON, payment.key.paymentPerformer.paymentSystem?.paymentType)
        // compareTo ignores scale, so 340 equals 340.00.
        assertEquals(0, BigDecimal("340").compareTo(payment.value))
        val journal = ActionsDBHelper.getInstance(app).writableDatabase
        // The success entry is journalled separately from the order reaching done, so it gets its
        // own wait.
        awaitMain { Action.selectByOrder(journal, order.uuid).any { it.type == Action.Type.fiscalizationSuccess } }
    }

    @Test
    fun aRefusedTokenResetsThePairingAndADisabledFeatureDoesNot() {
        // An empty feature set switches the link off on the terminal while the token stays valid.
        terminal.settings.features = emptySet()
        val (_, disabled) = users()
        val disabledResponse = (disabled as ApiException).response
        assertEquals(ErrorResponse.CODE_MOBILE_FEATURE_DISABLED, disabledResponse.code)
        assertEquals(MobileRecoveryAction.DISMISS, MobileClientHelper.recoveryActionFor(disabledResponse))
        // A disabled feature maps to DISMISS, which leaves the phone's pairing in place.
        assertEquals(LoopbackTerminal.TOKEN, phone.mobileToken)

        terminal.settings.features = setOf(SettingsHelper.FEATURE_MOBILE)
        val (accepted, _) = users()
        // Only the waiter holds the mobile right, so the cook is not listed.
        assertEquals(listOf(terminal.waiter.uuid), accepted?.users?.map { it.uuid })

        // A token the terminal does not hold.
        phone.mobileToken = "old-token"
        val (_, refused) = users()
        val refusedResponse = (refused as ApiException).response
        // A Restricted refusal maps to RESET_SERVER, and the asserts below show address, token and
        // employee all cleared on the phone.
        assertEquals(ErrorResponse.Severity.Restricted, refusedResponse.severity)
        assertEquals(MobileRecoveryAction.RESET_SERVER, MobileClientHelper.recoveryActionFor(refusedResponse))
        assertNull(phone.mobileMasterAddress)
        assertNull(phone.mobileToken)
        assertNull(phone.mobileUser)
    }

    @Test
    fun theEmployeeIsChangedFromTheMainScreen() {
        // setup() takes MainActivity through create, start and resume, so its navigation menu is
        // built.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view)
        val exit = navigation.menu.findItem(R.id.action_exit)
        assertTrue(exit.isVisible)
        // Selecting exit opens the change-user dialog under the tag looked up below.
        main.onNavigationItemSelected(exit)
        awaitMain { main.supportFragmentManager.findFragmentByTag("TAG_CHANGE_USER") != null }
        val dialog = (main.supportFragmentManager.findFragmentByTag("TAG_CHANGE_USER") as androidx.fragment.app.DialogFragment).dialog as androidx.appcompat.app.AlertDialog
        // Confirming finishes the main screen and starts authorization; the master address stays,
        // so only the employee is chosen again.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { main.isFinishing }
        assertEquals(AuthorizationActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertNotNull(phone.mobileMasterAddress)
    }
}
