/*
 * Starts the cloud sync the way a user does, through the sync item of the main screen's navigation
 * menu, then waits for the UpdateWorker unique work on WorkManager's synchronous executors. setUp
 * prepares WorkManager and signs in a user holding SERVICE_EXCHANGE. It also puts two group trees
 * into the terminal store, Меню with Горячее and Бар with Вино, which the allowed-parent and
 * blocked-group tables are later checked against. The success test serves DATA and follows it into
 * settings and database tables. The failure test serves no data and checks that the worker's error
 * message reaches a toast.
 */
package ru.lorvabex.evotor.restaurant.workers

import androidx.work.WorkInfo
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
import org.robolectric.shadows.ShadowToast
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.inventory.ProductItem.ProductGroup
import ru.evotor.framework.receipt.TaxNumber
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.AllowedProductParents
import ru.lorvabex.evotor.restaurant.data.BlockedGroup
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.EmployeeRight
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.data.ProductDetails
import ru.lorvabex.evotor.restaurant.data.ProductModificatorBinding
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.services.MobileServerService
import ru.lorvabex.evotor.restaurant.workers.CloudTestSupport.app
import stubs.cloud.CloudServer

/** The cloud sync started from the main screen's menu, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTerminalTest {

    /**
     * The server is nullable, so tearDown stops it only when a test actually started one.
     */
    private var server: CloudServer? = null

    @Before
    fun setUp() {
        CloudTestSupport.initWorkManager()
        CloudTestSupport.signIn("SERVICE_EXCHANGE")
        listOf(ProductGroup("g-menu", null, "1", "Меню", TaxNumber.NO_VAT),
            ProductGroup("g-hot", "g-menu", "2", "Горячее", TaxNumber.NO_VAT),
            ProductGroup("g-bar", null, "3", "Бар", TaxNumber.NO_VAT),
            ProductGroup("g-wine", "g-bar", "4", "Вино", TaxNumber.NO_VAT)).forEach { TerminalStore.putProduct(it) }
    }

    @After
    fun tearDown() { server?.stop() }

    private fun sync(): WorkInfo {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_sync, 0))
        // single() asserts that one menu action gives exactly one UpdateWorker run.
        return CloudTestSupport.awaitWork(UpdateWorker.WORK_NAME).single()
    }

    @Test
    fun syncPutsCloudDataIntoDatabaseAndSettings() {
        server = CloudTestSupport.startCloud().apply { putData(DATA) }
        SettingsHelper(app).isOnlineMode = true

        val update = sync()
        // The output data is passed as the assertion message, so a failed run prints what the
        // worker reported.
        assertEquals(update.outputData.toString(), WorkInfo.State.SUCCEEDED, update.state)
        // The sync also leads to a second unique work, whose own state is checked here.
        val parents = CloudTestSupport.awaitWork("update_allowed_parent_product").single()
        assertEquals(WorkInfo.State.SUCCEEDED, parents.state)

        val settings = SettingsHelper(app)
        // features is read from DATA's list and compared as a set, so order does not matter.
        assertEquals(setOf("mobile", "voice"), settings.features)
        // The menu root comes from settings.store.menu_root and is resolved to the terminal's
        // group g-menu.
        assertEquals("g-menu", settings.rootMenu?.uuid)
        assertEquals("wp-42", settings.netMonetWPid)
        assertEquals("http://127.0.0.1:18080/plan.png", settings.tableArrangement?.imageUrl)

        val db = DatabaseHelper.getInstance(app).writableDatabase
        assertEquals(listOf("Сироп"), Modificator.select(db).map { it.name })
        assertEquals(listOf("m-syrup" to 6), ProductModificatorBinding.select(db).map { it.modificatorUuid to it.position })
        // The right written mobile.payment in DATA is stored as Right.mobile_payment, and only
        // emp-1 holds it.
        assertEquals(listOf("emp-1"), EmployeeRight.select(db, EmployeeRight.Right.mobile_payment))
        assertTrue(Table.select(db).any { it.uuid == "t-5" && it.number == 5 && it.name == "У окна" })
        // Both product entries from DATA are stored, the available product and the unavailable
        // group alike.
        assertEquals(setOf("p-tea", "g-bar"), ProductDetails.select(db).map { it.uuid }.toSet())
        // the menu root's branch is allowed, the unavailable group's branch is blocked
        assertEquals(setOf("g-menu", "g-hot"), AllowedProductParents.select(db).map { it.uuid }.toSet())
        assertEquals(setOf("g-bar", "g-wine"), BlockedGroup.select(db).map { it.uuid }.toSet())
        // the "mobile" feature starts the waiter server
        assertEquals(MobileServerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun failedSyncLeavesWorkerMessageForMainActivity() {
        // the cloud answers without data
        server = CloudTestSupport.startCloud()
        // A missing body still leads to a finished UpdateWorker run, so sync() returns rather than
        // timing out.
        val info = sync()

        assertEquals(WorkInfo.State.FAILED, info.state)
        // !! fails the test if the worker left no error message in its output.
        val message = info.outputData.getString(UpdateWorker.KEY_ERROR_MESSAGE)!!
        assertTrue(ShadowToast.shownToastCount() > 0)
        // The toast joins a fixed prefix and the worker's message with \r\n.
        assertEquals("Не удалось обновить данные:\r\n$message", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /**
         * The success test's cloud answer, covering what the sync reads: features, modificators
         * and their product bindings, tables, employees with rights, product availability, the
         * hall plan and store settings.
         */
        private val DATA = """{
            "features": ["mobile", "voice"],
            "modificators": [{"uuid": "m-syrup", "name": "Сироп", "writeoff": false, "price": 30.00, "editable": true}],
            "modificator_groups": [
                {"modis": [{"modi_uuid": "m-none", "position": 2}], "products": []},
                {"modis": [{"modi_uuid": "m-syrup", "position": 3}], "products": null}],
            "tables": [{"uuid": "t-5", "number": 5, "name": "У окна", "state": "active"}],
            "employees": [{"uuid": "emp-1", "rights": ["mobile", "mobile.payment"], "netmonet_code": "777"}],
            "products": [{"uuid": "p-tea", "image_url": null, "isUnavailable": false, "position": 1},
                         {"uuid": "g-bar", "image_url": null, "isUnavailable": true}],
            "plan": {"image_url": "https://127.0.0.1:18080/plan.png", "tables": {}},
            "settings": {"store": {"menu_root": "g-menu", "netmonet_wpid": "wp-42"}}
        }"""
    }
}
