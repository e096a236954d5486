/*
 * Checks that DatabaseHelper brings an older database to exactly the schema it creates from
 * scratch, without losing orders. The first test records the fresh schema, rolls the same file
 * back to version 15 by dropping what later versions add, and inserts one order with one position
 * in the old layout. It then stamps user_version 15 and reopens through the helper, so its upgrade
 * path runs. The second test skips the helper: it builds a version-3 OrderPosition table in an
 * in-memory database and calls OrderPosition.onUpgrade on it directly. Both tests compare schemas
 * with the same name-to-columns map.
 */
package ru.lorvabex.evotor.restaurant.data

import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.mobile.LoopbackTerminal

/** The "Restaurant" database created fresh and upgraded from version 15 (positions from version 3) to the same schema, keeping its orders. */
@RunWith(RobolectricTestRunner::class)
class DatabaseUpgradeTest {

    /**
     * Robolectric's application context; each open() passes it to DatabaseHelper.getInstance.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The helper is a process singleton: one left open by an earlier test points at that test's files. */
    @Before
    @After
    fun reset() = LoopbackTerminal.resetDatabases()

    /**
     * Goes through the shared helper, so opening creates or upgrades the database according to its
     * stored user_version.
     */
    private fun open() = DatabaseHelper.getInstance(app).writableDatabase

    private fun SQLiteDatabase.schema(): Map<String, List<String>> =
        rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table', 'index') AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            .sorted()
            .associateWith { name ->
                rawQuery("PRAGMA table_info('$name')", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.sorted().toList() }
            }

    @Test
    fun aVersion15DatabaseIsUpgradedToTheFreshSchemaKeepingItsOrders() {
        val fresh = open()
        // A newly created database must already carry the current version, or the rollback below
        // would start from the wrong point.
        assertEquals(DatabaseHelper.DATABASE_VERSION, fresh.version)
        val freshSchema = fresh.schema()

        // Back to version 15: the columns, tables and indexes added since are taken away
        fresh.execSQL("DROP INDEX orders_idx_for_next_action_date_created")
        fresh.execSQL("DROP INDEX order_position_idx_for_order_uuid")
        listOf("user_uuid", "credit_receipt_uuid", "origin").forEach { fresh.execSQL("ALTER TABLE Orders DROP COLUMN $it") }
        fresh.execSQL("ALTER TABLE OrderPosition DROP COLUMN barcode")
        fresh.execSQL("ALTER TABLE ProductPictures DROP COLUMN position")
        fresh.execSQL("DROP TABLE ProductModificatorBinding")
        fresh.execSQL("DROP TABLE Employees")
        // The Order and its position only supply a uuid, creation date and user name; the rows are
        // written by raw SQL in the version-15 layout, not through Order.write.
        val user = User("u-1", "Петрова", "Анна", null, null, null, "r", "Официант")
        val order = Order(user, null)
        order.setPositions(listOf(OrderPosition(order.uuid, LoopbackTerminal.product("p-1", "Латте", "170.00"), BigDecimal(2), null, null)))
        fresh.execSQL("INSERT INTO Orders (uuid, date_created, user_name, next_action) VALUES (?, ?, ?, 'servicePrint')",
            arrayOf(order.uuid, order.dateCreated.time, order.userName))
        val position = order.positions.single()
        // Prices go in as whole integers and quantity as text: 17000 here must read back as
        // BigDecimal 170.00 after the upgrade.
        fresh.execSQL("INSERT INTO OrderPosition (uuid, order_uuid, product_uuid, product_name, product_price, product_price_with_discount, quantity, modificators, quantityPrinted, measure_name, measure_precision) VALUES (?, ?, 'p-1', 'Латте', 17000, 17000, '2', '[]', '0', 'шт', 0)",
            arrayOf(position.uuid, order.uuid))
        fresh.version = 15
        // With the singleton released, the next open() reads version 15 from the file and runs the
        // upgrade from 15 to DATABASE_VERSION.
        LoopbackTerminal.resetDatabases()

        val upgraded = open()
        assertEquals(DatabaseHelper.DATABASE_VERSION, upgraded.version)
        // Equality means the upgrade re-adds every dropped table, column and index, and adds
        // nothing the fresh schema lacks.
        assertEquals(freshSchema, upgraded.schema())
        // The !! fails the test at once if the upgrade lost the order row.
        val kept = Order.select(upgraded, order.uuid)!!
        assertEquals(BigDecimal("170.00"), kept.positions.single().productPrice)
    }

    @Test
    fun aVersion3PositionTableIsRebuiltKeepingItsRowsAndPrintedQuantities() {
        // The reference column list comes from a fresh helper-created database; the old table
        // lives in a separate database.
        val freshColumns = open().schema().getValue("OrderPosition")
        // create(null) gives an in-memory database with no file and no stored version, untouched
        // by DatabaseHelper.
        val db = SQLiteDatabase.create(null)
        // Version-3 layout: it still has the service_print flag and several product columns, and
        // it has no quantityPrinted or barcode.
        db.execSQL("CREATE TABLE OrderPosition(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE, order_uuid TEXT NOT NULL, " +
            "product_uuid TEXT, product_code TEXT, product_name TEXT NOT NULL, product_price INTEGER NOT NULL DEFAULT 0, product_price_with_discount INTEGER NOT NULL DEFAULT 0, " +
            "quantity TEXT NOT NULL, service_print INTEGER NOT NULL DEFAULT 0, modificators TEXT NOT NULL, tax_number TEXT, product_type TEXT, " +
            "measure_precision INTEGER, measure_name TEXT, alcohol_by_volume TEXT, alcohol_kind INTEGER, alcohol_tare TEXT)")
        db.execSQL("INSERT INTO OrderPosition (uuid, order_uuid, product_name, product_price, product_price_with_discount, quantity, service_print, modificators) " +
            "VALUES ('pos-1', 'order-1', 'Латте', 17000, 17000, '2', 1, '[]')")

        // The table's own upgrade step is called from 3 straight to the current version, covering
        // every intermediate step in one call.
        OrderPosition.onUpgrade(db, 3, DatabaseHelper.DATABASE_VERSION)

        // Matching sets mean the rebuild drops the old columns the current table lacks and adds
        // the new ones.
        assertEquals(freshColumns, db.schema().getValue("OrderPosition"))
        // Printed under the old flag, so the whole quantity reads as printed.
        assertEquals("2", db.rawQuery("SELECT quantityPrinted FROM OrderPosition WHERE uuid = 'pos-1'", null).use { it.moveToFirst(); it.getString(0) })
    }
}
