/*
 * Drives the restaurant order editor under Robolectric and checks what reaches the printers. Each
 * test changes settings, builds an order by pressing the editor's buttons, and then runs the print
 * work held by WorkKeepingJobScheduler. It does this by creating a PrinterControllerService for
 * each queued intent. Finally it reads the texts collected in DeviceServiceConnector.printed.
 * setUp has to run first: it signs in, puts the two products into TerminalStore, and empties the
 * order tables, the action journal, the printed list and the scheduler, so every count in a test
 * starts from zero.
 */
package ru.lorvabex.evotor.restaurant

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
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
import org.robolectric.shadows.ShadowDialog
import ru.lorvabex.evotor.restaurant.mobile.WorkKeepingJobScheduler
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.framework.TerminalStore
import ru.lorvabex.evotor.integration.apps.ServicePrint
import ru.lorvabex.evotor.integration.devices.ReceiptPrinter
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Employee
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.fragments.settings.PrintingSettingsFragment
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.services.PrinterControllerService
import java.math.BigDecimal

/** Kitchen slips and bills printed through PrinterControllerService, from OrderEditActivity's "next" button. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkKeepingJobScheduler::class])
class PrintingTerminalTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each access fetches the database of the current
     * application again.
     */
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase
    private val settings get() = SettingsHelper(app)
    /**
     * Built once per test instance; setUp registers both in TerminalStore, and printChangesOf puts
     * tea straight into an order position.
     */
    private val tea = product("p-tea", "Чай", "50.00")
    private val borsch = product("p-borsch", "Борщ", "250.00")

    @Before
    fun setUp() {
        signInAdmin("SETTINGS_MENU", "OPERATIONS_JOURNAL")
        listOf(tea, borsch).forEach { TerminalStore.putProduct(it) }
        listOf("OrderPosition", "Orders", "Tables").forEach { db.execSQL("DELETE FROM $it") }
        ActionsDBHelper.getInstance(app).writableDatabase.execSQL("DELETE FROM Actions")
        // Without this, printed().single() could pick up documents left over from an earlier test.
        DeviceServiceConnector.printed.clear()
        // Empties the captured work so that runPrintJobs counts only the jobs this test queues.
        WorkKeepingJobScheduler.reset()
    }

    /**
     * Runs every task posted to the main looper so far; button clicks and service callbacks take
     * effect only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the queued print jobs as the host does: the declared service created, each work item handed over on a worker thread. */
    private fun runPrintJobs(): Int {
        // Copies and clears under one lock, so work enqueued while these jobs run waits for the
        // next call instead of being lost or run twice.
        val work = synchronized(WorkKeepingJobScheduler.enqueued) { WorkKeepingJobScheduler.enqueued.toList().also { WorkKeepingJobScheduler.enqueued.clear() } }
        work.forEach { (component, intent) ->
            assertEquals(PrinterControllerService::class.java.name, component)
            // A fresh service per item; create() runs its onCreate before the intent is handed
            // over.
            val service = Robolectric.buildService(PrinterControllerService::class.java).create().get()
            WorkKeepingJobScheduler.handOver(service, intent)
            // Idling after each item lets main-thread callbacks posted by the service finish
            // before the next item starts.
            idle()
        }
        // The number of jobs run by this call, which the tests compare with 1 after a single
        // next().
        return work.size
    }

    private fun edit() = openEditor(null).also { idle() }

    private fun OrderEditActivity.row(name: String, listId: Int = R.id.rv_positions): View =
        rows(listId).first { it.findViewById<TextView>(R.id.tv_name)?.text?.toString() == name }

    /**
     * Clicks a catalogue row; two clicks on the same product give the "=2" quantity line on the
     * slip.
     */
    private fun OrderEditActivity.addProduct(name: String) { row(name, R.id.rv_products).performClick(); idle() }
    private fun OrderEditActivity.panelButton(fragmentTag: String, id: Int) {
        // The fragment must be attached under that tag, because !! and requireView throw
        // otherwise.
        supportFragmentManager.findFragmentByTag(fragmentTag)!!.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** "Далее" of the catalogue opens the order panel, whose "Далее" takes the order's next step. */
    private fun OrderEditActivity.next() {
        // When the order panel is hidden, the catalogue's button shows it first, so next() works
        // from either screen.
        if (orderActionsFragment.isHidden) panelButton("TAG_PRODUCTS", R.id.btn_next)
        panelButton("TAG_ORDER_ACTIONS", R.id.btn_next)
    }

    /**
     * Copies under the lock, because service work appends to the same list.
     */
    private fun printed() = synchronized(DeviceServiceConnector.printed) { DeviceServiceConnector.printed.toList() }
    private fun assertLines(text: String, vararg patterns: String) =
        patterns.forEach { assertTrue("no \"$it\" in\n$text", Regex(it, RegexOption.MULTILINE).containsMatchIn(text)) }

    @Test
    fun kitchenSlipOnTheEvotorPrinterCarriesTheQueueNumberAndThenTheRefusalOfARemovedPosition() {
        // With queue numbers on, the first order gets number 1, which is asserted below.
        settings.printQueueNumberEnabled = true
        val activity = edit()
        activity.addProduct("Чай"); activity.addProduct("Чай"); activity.addProduct("Борщ")
        activity.next()
        assertEquals(1, runPrintJobs())
        val slip = printed().single()
        // -1 is the id these tests expect for the terminal's own printer; the workshop test
        // asserts the same id.
        assertEquals(-1L, slip.printerId)
        assertEquals(1, activity.order!!.queueNumber)
        assertLines(slip.text, "\\A\\[IMAGE 384x180]$", "СЕРВИС-ПЕЧАТЬ", "^1\\. Чай$", "=2$", "^2\\. Борщ$", "=1$")
        assertEquals(Order.NextAction.payment, activity.order!!.nextAction)

        // back to editing; the printed borsch is removed and the next step prints its refusal
        activity.panelButton("TAG_ORDER_ACTIONS", R.id.btn_back_to_edit)
        activity.row("Борщ").findViewById<View>(R.id.iv_decrease).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        activity.next()
        assertEquals(1, runPrintJobs())
        val refusal = printed().last().text
        assertLines(refusal, "\\A\\[IMAGE 384x180]$", "^ОТКАЗ\\|Борщ$", "=1$")
        assertTrue(refusal, "Чай" !in refusal)
        val order = Order.select(db, activity.order!!.uuid)!!
        assertEquals(Order.NextAction.payment, order.nextAction)
        // Only positions with a positive quantity are kept; stripTrailingZeros turns a printed
        // quantity such as 2.000 into "2".
        assertEquals(listOf("Чай" to "2"), order.positions.filter { it.quantity.signum() > 0 }.map { it.productName to it.quantityPrinted.stripTrailingZeros().toPlainString() })

        // The operations journal, opened from the main screen's drawer, lists what the edits wrote; the removal is dangerous
        val added = app.getString(R.string.position_added); val deleted = app.getString(R.string.position_deleted)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // MainActivity is built from the intent the splash screen started, so it receives whatever
        // the splash passes on.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_reports, 0)
        idle()
        // The journal fills in after opening, so this polls until the rows are exactly these,
        // newest first.
        awaitMain { main.journal() == listOf(deleted, added, added) }
        // Switching the checkbox on narrows the list to dangerous entries, and only the removal
        // remains.
        main.findViewById<CheckBox>(R.id.cb_dangerous_only).performClick()
        idle()
        assertEquals(listOf(deleted), main.journal())
    }

    private fun MainActivity.journal(): List<String> =
        rows(R.id.rv_actions).map { it.findViewById<TextView>(R.id.tv_action).text.toString() }

    /** The external printer driver app with one printer, as the Android host would have it installed. */
    private fun installPrinterDriver(id: Int, name: String) {
        val pm = shadowOf(app.packageManager)
        val pkg = ReceiptPrinter.DRIVER_PACKAGE
        // ReceiptPrinter.isDriverInstalled looks this package up by name, so it must exist before
        // any service is added.
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        val component = ComponentName(pkg, "$pkg.Printer$id")
        pm.addOrUpdateService(ServiceInfo().apply {
            packageName = pkg; this.name = component.className; nonLocalizedLabel = name
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
            // getPrinters reads these three keys and uses the service label as the name;
            // pixel_length differs from the 384 it falls back to without meta-data.
            metaData = Bundle().apply { putInt("printer_id", id); putInt("line_length", 42); putInt("pixel_length", 576) }
        })
        // Without this filter, the ACTION_PRINTER query finds no service, getPrinter returns null,
        // and printDocument throws DriverException.
        pm.addIntentFilterForService(component, IntentFilter(ReceiptPrinter.ACTION_PRINTER))
    }

    @Test
    fun tableOrderBillOnTheDriverPrinterCarriesTheTipQr() {
        installPrinterDriver(7, "Кухня")
        // The kitchen slip and the bill both go to driver printer 7, which is checked on each
        // printed document.
        settings.servicePrinterId = 7; settings.checkPrinterId = 7
        settings.netMonetWPid = "wp-42"
        Employee.import(db, listOf(Employee(admin.uuid, "emp-1")))
        Table(5).apply { name = "Веранда"; write(db) }
        val activity = edit()
        // Position 1 of the spinner picks table 5, the only table written; the next lines confirm
        // the number.
        activity.findViewById<Spinner>(R.id.spinner_tables).setSelection(1)
        idle()
        assertEquals(5, activity.order!!.table!!.number)
        activity.addProduct("Борщ"); activity.addProduct("Борщ")
        activity.next()
        assertEquals(1, runPrintJobs())
        assertEquals(7L, printed().single().printerId)
        // For this table order the step after the slip is the bill, not payment.
        assertEquals(Order.NextAction.check, activity.order!!.nextAction)

        activity.next()
        assertEquals(1, runPrintJobs())
        val bill = printed().last()
        assertEquals(7L, bill.printerId)
        // Two borsch at 250.00 give "2.000 x 250.00 = 500.00"; the order line ends with table
        // number 5.
        assertLines(bill.text, "^\\s*СЧЕТ\\s*$", "^Заказ №\\d+\\s+5$", "^Борщ\\s+2.000 x 250.00 = 500.00$", "^ИТОГО:.*500", "^Оставить чаевые:$", "^\\[IMAGE 576x384]$")
        // The next action and the journal entry change after the print job returns, so they are
        // polled rather than read at once.
        awaitMain { activity.order?.nextAction == Order.NextAction.payment }
        awaitMain { Action.selectByOrder(ActionsDBHelper.getInstance(app).writableDatabase, activity.order!!.uuid).any { it.type == Action.Type.checkPrinted } }
    }

    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5000 ms, idling the main looper between checks; the final
        // assert turns a timeout into a failure.
        while (!condition() && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
        assertTrue(condition())
    }

    /** An order saved with a printed-out change, as the waiter server hands it to the printer. */
    private fun printChangesOf(order: Order) {
        order.setPositions(listOf(OrderPosition(order.uuid, tea, BigDecimal.ONE, null, null)))
        order.write(db)
        // Queues the print work for this order; runPrintJobs then runs whatever was queued.
        PrinterControllerService.printChanges(app, order, order.positions.map { it.toPosition(app) }, "Иванова Анна")
        runPrintJobs()
    }

    @Test
    fun workshopAppTakesKitchenSlipsWhileInstalledAndNoPrinterSkipsPrinting() {
        settings.servicePrinterId = ServicePrint.SERVICE_PRINT_ID
        // the workshop app absent: the Evotor printer prints instead
        printChangesOf(Order(admin, null))
        assertEquals(listOf(-1L), printed().map { it.printerId })

        // Installing the package is the only change before the next slip, which then goes to
        // SERVICE_PRINT_ID.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ServicePrint.PACKAGE })
        printChangesOf(Order(admin, null))
        assertEquals(ServicePrint.SERVICE_PRINT_ID, printed().last().printerId)
        assertLines(printed().last().text, "СЕРВИС-ПЕЧАТЬ", "^Чай x 1$")
        // A service of the workshop package must have been started for the slip.
        assertEquals(ServicePrint.PACKAGE, shadowOf(app).nextStartedService.`package`)

        // no printer: nothing printed, the order still moves on
        settings.servicePrinterId = PrintingSettingsFragment.PrintersAdapter.NO_PRINTER_ID
        val order = Order(admin, null).also { printChangesOf(it) }
        // Still the two earlier documents: nothing new is printed when no printer is set.
        assertEquals(2, printed().size)
        // Read back from the database, so the step is checked as saved, not only as held in
        // memory.
        assertEquals(Order.NextAction.payment, Order.select(db, order.uuid)!!.nextAction)
    }
}
