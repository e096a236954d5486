/*
 * Walks through the administrator's settings tabs on a running terminal: general switches,
 * catalogues and tables, printing, voice, advanced and the keg-beer check. Each test starts the
 * terminal through the splash, opens a tab from the drawer, acts on its views, then leaves for the
 * open orders so that the tab saves. It checks SettingsHelper, the database, WorkManager or the
 * reopened tab. @Config adds a shadow for Retrofit's platform and lists retrofit2 as instrumented,
 * since Robolectric shadows only classes in instrumented packages.
 */
package ru.lorvabex.evotor.restaurant.fragments.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import ru.evotor.framework.TerminalProvider
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.lorvabex.evotor.integration.devices.ReceiptPrinter
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.rows
import ru.lorvabex.evotor.restaurant.SplashScreenActivity
import ru.lorvabex.evotor.restaurant.TablesActivity
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport
import ru.lorvabex.evotor.restaurant.workers.ShadowRetrofitPlatform
import ru.lorvabex.evotor.restaurant.workers.UpdateWorker
import ru.lorvabex.evotorhelpers.activities.SegmentEditActivity
import ru.lorvabex.helpers.dialogs.AlertDialogFragment
import stubs.cloud.CloudServer
import java.math.BigDecimal
import java.net.InetAddress

/** Terminal settings (SettingsFragment's tabs), reached from MainActivity's drawer as the administrator reaches them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRetrofitPlatform::class], instrumentedPackages = ["retrofit2"])
class SettingsTerminalTest {

    /**
     * Each access builds a new SettingsHelper or re-fetches the database, so assertions read what
     * is stored rather than a cached object.
     */
    private val app get() = CloudTestSupport.app
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase
    private val settings get() = SettingsHelper(app)
    private lateinit var cloud: CloudServer

    /**
     * Starts the cloud server and WorkManager, then signs in with the three rights these tabs
     * need. TerminalProvider is registered under each of its authorities so the app's framework
     * queries, such as the product catalogue, resolve. Orders, positions and tables are emptied so
     * table counts start from zero.
     */
    @Before
    fun setUp() {
        cloud = CloudTestSupport.startCloud()
        CloudTestSupport.initWorkManager()
        CloudTestSupport.signIn("SETTINGS_MENU", "OPERATIONS_JOURNAL", "SERVICE_EXCHANGE")
        TerminalProvider.AUTHORITIES.forEach { Robolectric.setupContentProvider(TerminalProvider::class.java, it) }
        listOf("OrderPosition", "Orders", "Tables").forEach { db.execSQL("DELETE FROM $it") }
    }

    @After
    fun tearDown() {
        cloud.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The intent that the splash started becomes MainActivity's intent, and pending main-thread
     * work is run before it is returned.
     */
    private fun startTerminal(): MainActivity {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get().also { idle() }
    }

    /**
     * Opening an item from the drawer only commits after idling, so every select idles.
     */
    private fun MainActivity.select(itemId: Int) {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
        idle()
    }

    private fun MainActivity.menuItem(itemId: Int) = findViewById<NavigationView>(R.id.nav_view).menu.findItem(itemId)

    /** Opens the settings from the drawer and the tab at [index]; returns that tab's fragment. */
    private inline fun <reified T : Fragment> MainActivity.settingsTab(index: Int): T {
        select(R.id.action_settings)
        val settings = supportFragmentManager.findFragmentByTag("settingsFragment")!!
        layOut(settings.requireView())
        settings.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.select()
        idle()
        layOut(settings.requireView())
        return settings.childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /**
     * Fixed 800×1280 measure and layout pass for views that show nothing until laid out.
     */
    fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 800, 1280)
    }

    private fun <T : View> Fragment.view(id: Int): T = requireView().findViewById(id)

    /**
     * Polls for up to 10 seconds. Between checks it idles the main looper and sleeps 20 ms, so
     * background work that posts back to the UI can finish. On timeout check() throws
     * IllegalStateException with "timed out: " and the name.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * get() blocks on WorkManager's future for the unique work named "update_external_order".
     */
    private fun externalOrdersWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_external_order").get()

    @Test
    fun generalSwitchesAreSavedAndReadBackAndTheExternalOrdersSwitchRunsItsWorkerAndMenuItem() {
        val main = startTerminal()
        var general = main.settingsTab<GeneralSettingsFragment>(0)
        // The external orders item is hidden until its switch is turned on.
        assertFalse(main.menuItem(R.id.action_external_orders).isVisible)

        // The menu item reacts to the switch at once, before the tab is left.
        general.view<SwitchCompat>(R.id.switch_load_external_order).performClick()
        idle()
        assertTrue(main.menuItem(R.id.action_external_orders).isVisible)
        general.view<SwitchCompat>(R.id.switch_confirm_deletion_of_positions).performClick()
        general.view<SwitchCompat>(R.id.printQueueNumberSwitch).performClick()
        // Spinner position 1 corresponds to CREDIT_RECEIPT, as the assertion below checks.
        general.view<Spinner>(R.id.spinnerCheckBeforePayment).setSelection(1)
        main.select(R.id.action_opened_orders) // leaving the settings saves the tab

        assertTrue(settings.loadExternalOrders)
        assertTrue(SettingsHelper.isConfirmDeletionOfPositions(app))
        assertTrue(settings.printQueueNumberEnabled)
        assertEquals(SettingsHelper.CheckBeforePaymentOption.CREDIT_RECEIPT, settings.checkBeforePaymentOption)
        // An unfinished work entry means the switch scheduled the external orders worker.
        assertTrue(externalOrdersWork().any { !it.state.isFinished })

        // Reopening the tab builds it afresh from the stored settings.
        general = main.settingsTab(0)
        assertTrue(general.view<SwitchCompat>(R.id.switch_load_external_order).isChecked)
        assertTrue(general.view<SwitchCompat>(R.id.printQueueNumberSwitch).isChecked)
        assertEquals(1, general.view<Spinner>(R.id.spinnerCheckBeforePayment).selectedItemPosition)

        // Switching off hides the item, clears the setting and leaves every entry of the unique
        // work finished.
        general.view<SwitchCompat>(R.id.switch_load_external_order).performClick()
        main.select(R.id.action_opened_orders)
        assertFalse(main.menuItem(R.id.action_external_orders).isVisible)
        assertFalse(settings.loadExternalOrders)
        assertTrue(externalOrdersWork().all { it.state.isFinished })
    }

    @Test
    fun catalogueTabOpensTheTablesEditorWhichAddsATableAndTheCountFollows() {
        // One table exists, so the catalogue tab counts one active table.
        Table(1).write(db)
        val main = startTerminal()
        val catalogs = main.settingsTab<CatalogsSettingsFragment>(1)
        assertEquals("Активных столов: 1", catalogs.view<TextView>(R.id.tv_table_count).text.toString())

        // The button starts TablesActivity; its intent is read from the shadow and used to build
        // the editor.
        catalogs.view<Button>(R.id.btn_open_tables).performClick()
        val start = shadowOf(main).nextStartedActivity
        assertEquals(TablesActivity::class.java.name, start.component?.className)
        val editor = Robolectric.buildActivity(TablesActivity::class.java, start).setup()
        editor.get().findViewById<View>(R.id.fab_add).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // With only table 1 present, the add dialog proposes 2 as the number.
        assertEquals("2", dialog.findViewById<EditText>(R.id.edit_table_number).text.toString())
        dialog.findViewById<EditText>(R.id.edit_table_name).setText("Веранда")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Table 1 was written without a name, hence null beside "Веранда".
        assertEquals(listOf(1 to null, 2 to "Веранда"), Table.select(db).map { it.number to it.name })
        assertEquals("2. Веранда", editor.get().rows(R.id.rv_tables)[1].findViewById<TextView>(R.id.tv_table_title).text.toString())

        // The editor is taken through pause, stop and destroy, and the settings are left. The
        // count is therefore read again from the database when the tab reopens.
        editor.pause().stop().destroy()
        main.select(R.id.action_opened_orders)
        assertEquals("Активных столов: 2", main.settingsTab<CatalogsSettingsFragment>(1).view<TextView>(R.id.tv_table_count).text.toString())
    }

    @Test
    fun onlineModeMergesTheCloudTablesInAndIsSwitchedOffOnlyAfterFiveWarnings() {
        Table(1).write(db)
        // The cloud offers one active table numbered 5, next to the local table 1.
        cloud.putData("""{"tables": [{"uuid": "t-5", "number": 5, "name": "У окна", "state": "active"}]}""")
        val catalogs = startTerminal().settingsTab<CatalogsSettingsFragment>(1)
        val button = catalogs.view<Button>(R.id.btn_on_line_mode)
        val dialogs = catalogs.parentFragmentManager
        // Finds the dialog fragment by its tag in the catalogue tab's fragment manager, presses
        // its positive button and idles.
        fun confirm(tag: String) = ((dialogs.findFragmentByTag(tag) as androidx.fragment.app.DialogFragment).dialog
            as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }

        // The first press asks for confirmation before online mode is turned on.
        button.performClick(); idle()
        confirm(CatalogsSettingsFragment.TAG_ENABLE_SYNC)
        // Turning on syncs in the background, so the setting is polled rather than read at once.
        waitFor("online mode") { settings.isOnlineMode }
        // Compared as a set because the merge's row order is not fixed; local table 1 is kept
        // beside cloud table 5.
        assertEquals(setOf(1 to null, 5 to "У окна"), Table.select(db).map { it.number to it.name }.toSet())
        // In online mode the local tables editor is hidden.
        assertEquals(View.GONE, catalogs.view<Button>(R.id.btn_open_tables).visibility)

        // Each of the next five presses only shows a warning dialog, and the mode stays on.
        repeat(5) { button.performClick(); idle() }
        assertEquals(5, dialogs.fragments.count { it is AlertDialogFragment })
        assertTrue(settings.isOnlineMode)
        // The sixth press shows the confirmation, and only confirming it turns online mode off and
        // brings back the tables editor.
        button.performClick(); idle()
        confirm(CatalogsSettingsFragment.TAG_CONFIRM_SYNC_DIALOG)
        assertFalse(settings.isOnlineMode)
        assertEquals(View.VISIBLE, catalogs.view<Button>(R.id.btn_open_tables).visibility)
    }

    /** The external printer driver app with its printers, as the Android host would have it installed. */
    private fun installPrinterDriver(vararg printers: Pair<Int, String>) {
        val pm = shadowOf(app.packageManager)
        val pkg = ReceiptPrinter.DRIVER_PACKAGE
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        printers.forEach { (id, name) ->
            val component = ComponentName(pkg, "$pkg.Printer$id")
            pm.addOrUpdateService(ServiceInfo().apply {
                packageName = pkg; this.name = component.className; nonLocalizedLabel = name
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
                metaData = Bundle().apply { putInt("printer_id", id) }
            })
            pm.addIntentFilterForService(component, IntentFilter(ReceiptPrinter.ACTION_PRINTER))
        }
    }

    @Test
    fun printingTabListsTheDriverPrintersAndSavesPrinterTemplateAndOptions() {
        installPrinterDriver(7 to "Кухня", 8 to "Бар")
        val main = startTerminal()
        var printing = main.settingsTab<PrintingSettingsFragment>(2)
        val check = printing.view<Spinner>(R.id.spinner_printer_check)
        // The driver's printers follow the fixed "don't use" and Evotor rows, in the order they
        // were installed.
        assertEquals(listOf("Не использовать", "Эвотор", "Кухня", "Бар"),
            (0 until check.adapter.count).map { (check.adapter.getView(it, null, check) as TextView).text.toString() })
        assertEquals(View.VISIBLE, printing.view<View>(R.id.btn_open_driver).visibility)

        // Service spinner position 2 is printer 7 ("Кухня") and check spinner position 3 is
        // printer 8 ("Бар"), as the saved ids below confirm.
        printing.view<Spinner>(R.id.spinner_printer_service).setSelection(2)
        check.setSelection(3)
        // Template position 1 corresponds to BIG_QUEUE_NUMBER.
        printing.view<Spinner>(R.id.spinner_service_print_template).setSelection(1)
        printing.view<SwitchCompat>(R.id.switch_print_comment).performClick()
        main.select(R.id.action_opened_orders)

        assertEquals(7L, settings.servicePrinterId)
        assertEquals(8L, settings.checkPrinterId)
        assertEquals(SettingsHelper.ServicePrintTemplateOption.BIG_QUEUE_NUMBER, settings.servicePrintTemplateOption)
        assertTrue(settings.isPrintComment)
        printing = main.settingsTab(2)
        assertEquals(3, printing.view<Spinner>(R.id.spinner_printer_check).selectedItemPosition)
        assertEquals(2, printing.view<Spinner>(R.id.spinner_printer_service).selectedItemPosition)
    }

    @Test
    fun printerRowsAndTheBigFontRule() {
        // Without the driver, the service-print list has three rows and the third carries
        // SERVICE_PRINT_ID.
        val adapter = PrintingSettingsFragment.PrintersAdapter(app, servicePrint = true) // no driver installed
        assertEquals(3, adapter.count)
        assertEquals(PrintingSettingsFragment.PrintersAdapter.SERVICE_PRINT_ID, adapter.getItemId(2))
        // Id 42 matches no row, so the adapter returns position 1.
        assertEquals(1, adapter.getItemPosition(42L)) // a vanished printer falls back to the Evotor row

        // With no service printer chosen, the big positions switch is disabled, and the driver
        // message is visible because no driver is installed.
        SettingsHelper(app).servicePrinterId = PrintingSettingsFragment.PrintersAdapter.NO_PRINTER_ID
        val printing = startTerminal().settingsTab<PrintingSettingsFragment>(2)
        assertFalse(printing.view<SwitchCompat>(R.id.switch_big_positions).isEnabled)
        assertEquals(View.VISIBLE, printing.view<View>(R.id.tv_driver_message).visibility)
    }

    @Test
    fun voiceQuickProductsArePickedInSegmentEditActivityAndSaved() {
        // The product goes into TerminalStore, which the TerminalProvider registered in setUp
        // serves to the app.
        TerminalStore.putProduct(ProductItem.Product("p-soup", null, "1", "Борщ", TaxNumber.NO_VAT, ProductType.NORMAL,
            BigDecimal("250.00"), null, BigDecimal.TEN, null, Measure("шт", 0, 796), null, null, null, null, null, null, null))
        val main = startTerminal()
        val voice = main.settingsTab<VoiceTerminalSettingsFragment>(3)
        // With no product chosen the label reads "Не выбраны".
        assertEquals("Не выбраны", voice.view<TextView>(R.id.textVoiceQuickProductsValue).text.toString())

        voice.view<Button>(R.id.buttonConfigureVoiceQuickProducts).performClick()
        // The picker is started for a result; Robolectric records the request rather than running
        // the activity.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SegmentEditActivity::class.java.name, request.intent.component?.className)
        val picker = Robolectric.buildActivity(SegmentEditActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<ListView>(ru.lorvabex.evotorhelpers.R.id.listView)
        // The picker loads the catalogue asynchronously, so the test waits until its single
        // product is listed.
        waitFor("catalogue in the picker") { list.adapter.count == 1 }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        picker.onOptionsItemSelected(RoboMenuItem(ru.lorvabex.evotorhelpers.R.id.actionSave))
        // The picker's result code and intent are handed back to MainActivity as its activity
        // result, which Robolectric does not deliver by itself.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()

        // The chosen product id is stored, and the label shows the product's name.
        assertEquals(listOf("p-soup"), settings.voiceQuickProductIds)
        assertEquals("Борщ", voice.view<TextView>(R.id.textVoiceQuickProductsValue).text.toString())
    }

    @Test
    fun advancedTabGivesTheWaiterTokenQrAndPinOnlyWithTheClientFeatureFromTheCloud() {
        // A Wi-Fi connection with a LAN address is set on the WifiManager shadow before the
        // terminal starts.
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        val main = startTerminal()
        var advanced = main.settingsTab<AdvancedSettingsFragment>(4)
        // Without the "mobile" feature from the cloud, the QR button and the PIN switch stay
        // disabled.
        assertFalse(advanced.view<Button>(R.id.buttonGenerateMobileQR).isEnabled)
        assertFalse(advanced.view<SwitchCompat>(R.id.switch_require_pin_mobile).isEnabled)

        // The cloud data grants the "mobile" feature and sends empty catalogues.
        cloud.putData("""{"features":["mobile"],"modificators":[],"modificator_groups":[],"tables":[],"employees":[],"products":[]}""")
        // The sync item enqueues UpdateWorker, and the test waits for it to finish before
        // reopening the tab.
        main.select(R.id.action_sync)
        CloudTestSupport.awaitWork(UpdateWorker.WORK_NAME)
        main.select(R.id.action_opened_orders)
        advanced = main.settingsTab(4)
        assertTrue(advanced.view<Button>(R.id.buttonGenerateMobileQR).isEnabled)
        // Enabling the feature does not show a QR until one is generated.
        assertEquals(View.GONE, advanced.view<ImageView>(R.id.imageMobileQR).visibility)

        // Generating stores a mobile token, draws the QR image and keeps the error text hidden.
        advanced.view<Button>(R.id.buttonGenerateMobileQR).performClick()
        val token = settings.mobileToken
        assertNotNull(token)
        assertEquals(View.VISIBLE, advanced.view<ImageView>(R.id.imageMobileQR).visibility)
        assertNotNull(advanced.view<ImageView>(R.id.imageMobileQR).drawable)
        assertEquals(View.GONE, advanced.view<TextView>(R.id.textMobileError).visibility)

        advanced.view<Button>(R.id.buttonGenerateMobileQR).performClick() // a second token needs a confirmation
        idle()
        // The confirmation is left unanswered, so the first token stays in place.
        assertEquals(token, settings.mobileToken)
        // The PIN switch is saved when the tab is left.
        advanced.view<SwitchCompat>(R.id.switch_require_pin_mobile).performClick()
        main.select(R.id.action_opened_orders)
        assertTrue(settings.requirePinVerificationForMobile)
    }

    @Test
    fun kegBeerCheckReportsTheTapActivityAndOutdatedApps() {
        val pm = shadowOf(app.packageManager)
        // An activity of the keg-beer package answering "ru.evotor.createPosition" is registered;
        // the check reports it as available.
        val tap = ComponentName("ru.evotor.beer_marked_keg", "ru.evotor.beer_marked_keg.ui.ChooseBeerTapActivity")
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = tap.packageName; name = tap.className
            applicationInfo = ApplicationInfo().apply { packageName = tap.packageName }
        })
        pm.addIntentFilterForActivity(tap, IntentFilter("ru.evotor.createPosition"))
        // The alcohol app is installed at version 2.5.0, below the version the report asks for.
        pm.installPackage(PackageInfo().apply {
            packageName = "ru.evotor.egais.ui"; versionName = "2.5.0"
            applicationInfo = ApplicationInfo().apply { packageName = "ru.evotor.egais.ui" }
        })

        val check = startTerminal().settingsTab<CheckBearFeatureFragment>(5)
        check.view<Button>(R.id.start_check_btn).performClick()
        // The report is read straight after the click, so the check fills the text without
        // waiting.
        val report = check.view<TextView>(R.id.textView).text.toString()

        assertTrue(report, report.contains("Activity выбора кранов\nдоступна"))
        assertTrue(report, report.contains("Алкоголь\nversion: 2.5.0\n\nНеобходимо обновить приложение до версии 2.6.7.4"))
        // The Evotor POS app is not registered, so the report states it is not installed.
        assertTrue(report, report.contains("Evotor POS\nне установлено"))
        // After the check runs, the description text is hidden.
        assertEquals(View.GONE, check.view<View>(R.id.description_tv).visibility)
    }
}
