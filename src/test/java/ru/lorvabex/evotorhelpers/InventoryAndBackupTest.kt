/*
 * Exercises three areas: catalogue lookups through TerminalProvider, the ProductsAdapter list with
 * its filter, and BackupHelper's local backup and restore of a SQLite file. The catalogue tests
 * register TerminalProvider under each of its authorities before filling TerminalStore, so that
 * InventoryHelper and the adapter can reach the data. tearDown resets the store after every test
 * so that products do not carry over. The backup test writes a row, backs the file up, overwrites
 * the row, restores it and expects the first value back.
 */
package ru.lorvabex.evotorhelpers

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Filter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evotor.framework.TerminalProvider
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.lorvabex.evotorhelpers.inventory.ProductsAdapter
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Catalogue lookups through the terminal's stand-in, and a database file backed up locally and restored. */
@RunWith(RobolectricTestRunner::class)
class InventoryAndBackupTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TerminalStore.reset()

    /**
     * The code is the last three characters of the uuid, so "p-latte" gets "tte"; price comes from
     * the string and the quantity is ten.
     */
    private fun product(uuid: String, parent: String?, name: String, price: String) = ProductItem.Product(uuid, parent, uuid.takeLast(3), name,
        TaxNumber.VAT_10, ProductType.NORMAL, BigDecimal(price), null, BigDecimal.TEN, null, Measure("шт", 0, 796), null, null, null, null, null, null, null)

    @Test
    fun catalogueIsLookedUpByBarcodeAndTree() {
        // Each authority gets a registered provider, so a query through any of them reaches
        // TerminalStore.
        TerminalProvider.AUTHORITIES.forEach { Robolectric.setupContentProvider(TerminalProvider::class.java, it) }
        TerminalStore.putProduct(ProductItem.ProductGroup("g-drinks", null, "1", "Напитки", TaxNumber.VAT_10))
        TerminalStore.putProduct(ProductItem.ProductGroup("g-coffee", "g-drinks", "2", "Кофе", TaxNumber.VAT_10))
        TerminalStore.putProduct(product("p-latte", "g-coffee", "Латте", "180.00"), "4600000000011")
        // Espresso carries two barcodes, and the lookup below uses the second one.
        TerminalStore.putProduct(product("p-espresso", "g-coffee", "Эспрессо", "120.50"), "4600000000028", "2000000000015")

        val found = InventoryHelper.getProductsByBarcode(app, "2000000000015").single()
        assertEquals("Эспрессо", found.name)
        // BigDecimal.equals also compares scale, so 120.5 would not equal 120.50; setScale(2)
        // makes the comparison depend on the value.
        assertEquals(BigDecimal("120.50"), found.price.setScale(2))
        // An unknown barcode yields an empty list rather than an error.
        assertEquals(0, InventoryHelper.getProductsByBarcode(app, "0000").size)
        // The chain starts with the item itself and climbs to the root group.
        assertEquals(listOf("p-latte", "g-coffee", "g-drinks"), InventoryHelper.getParents(app, "p-latte").map { it.uuid })
        // Groups first, then by name.
        assertEquals(listOf("Кофе"), InventoryHelper.getChilds(app, "g-drinks").map { it.name })
        assertEquals(listOf("Латте", "Эспрессо"), InventoryHelper.getChilds(app, "g-coffee").map { it.name })
        assertEquals(listOf("Латте", "Эспрессо"), InventoryHelper.getProducts(app, "g-coffee").map { it.name })
    }

    @Test
    fun catalogueListKeepsItsBackRowUntilASearchIsPublished() {
        TerminalProvider.AUTHORITIES.forEach { Robolectric.setupContentProvider(TerminalProvider::class.java, it) }
        TerminalStore.putProduct(ProductItem.ProductGroup("g-coffee", null, "2", "Кофе", TaxNumber.VAT_10))
        TerminalStore.putProduct(product("p-latte", "g-coffee", "Латте", "180.00"))
        TerminalStore.putProduct(product("p-espresso", "g-coffee", "Эспрессо", "120.50"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = ProductsAdapter(activity)
        // The RecyclerView creates child views only once it is measured and laid out, which
        // happens below; before that, getChildAt(0) has nothing to return.
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(list)
        adapter.filter.filter(null)
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 500, 1000)
        // The first row is the group Кофе; opening it shows a back row plus Латте and Эспрессо,
        // three items in all.
        list.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, adapter.itemCount)
        assertEquals(ProductsAdapter.TYPE_BACK, adapter.getItemViewType(0))

        // A search runs on the filter's worker first: until its results are published, the rows stay as the list showed them.
        Filter::class.java.getDeclaredMethod("performFiltering", CharSequence::class.java).apply { isAccessible = true }.invoke(adapter.filter, "Латте")
        assertEquals(3, adapter.itemCount)
        assertEquals(ProductsAdapter.TYPE_BACK, adapter.getItemViewType(0))
        adapter.filter.filter("Латте")
        // After a full filter pass, only Латте remains, and the back row is gone.
        assertEquals(1, adapter.itemCount)
        assertEquals(ProductsAdapter.TYPE_PRODUCT, adapter.getItemViewType(0))
    }

    @Test
    fun databaseIsBackedUpLocallyAndRestored() {
        // The parent directory may not exist yet, and SQLite cannot create the file without it.
        val file = app.getDatabasePath("Restaurant").apply { parentFile!!.mkdirs() }
        // Each call leaves exactly one row, so read() always sees the value written last.
        fun write(value: String) = SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE IF NOT EXISTS orders (name TEXT)"); it.execSQL("DELETE FROM orders")
            it.execSQL("INSERT INTO orders VALUES (?)", arrayOf(value))
        }
        fun read() = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery("SELECT name FROM orders", null).use { c -> c.moveToFirst(); c.getString(0) }
        }
        write("Стол 1")
        BackupHelper.backupLocal(app, file)
        val folder = File(Environment.getExternalStorageDirectory(), BackupHelper.BACKUP_FOLDER_NAME + "/" + app.packageName)
        // The backup folder must hold exactly one file; its name without extension is later read
        // as seconds.
        val copy = folder.listFiles()!!.single()
        assertEquals(file.length(), BackupHelper.getLastLocalBackupInfo(app).databaseSize)
        // An unchanged database is not copied again.
        BackupHelper.backupLocal(app, file)
        // The second backup of the unchanged file adds nothing, so the folder still holds one
        // file.
        assertEquals(1, folder.listFiles()!!.size)

        write("Стол 2")
        val done = CountDownLatch(1)
        var failure: Throwable? = null
        // The file name's seconds are multiplied by 1000 to get the milliseconds that Date
        // expects.
        BackupHelper(app, "http://127.0.0.1:18080/", false).restore(BackupHelper.Backup(java.util.Date(copy.nameWithoutExtension.toLong() * 1000)),
            file, object : BackupHelper.RestoreCallback {
                override fun success() = done.countDown()
                override fun error(e: Throwable): Boolean { failure = e; done.countDown(); return true }
            }, dispatcherForCallback = Dispatchers.IO)
        assertTrue(done.await(10, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        // error() stores any exception it receives, so a failed restore shows up here instead of
        // only as a timeout.
        assertEquals(null, failure)
        assertEquals("Стол 1", read())
    }
}
