/*
 * Robolectric tests of OrderEditActivity: catalogue browsing and search, quantity steps and
 * deletion, the weight, price and quantity dialogs, marked tobacco, position and order discounts,
 * modificators, and the lock on printed quantities for non-admins. setUp signs in an admin and
 * fills TerminalStore with a waiter, a soups group and five products. It also empties the orders
 * and the journal and clears the scales weight and the LocalBroadcastManager instance. The helpers
 * find rows by their tv_name text and dialog fragments by tag. awaitMain and journal poll for
 * results that arrive off the main thread.
 */
package ru.lorvabex.evotor.restaurant

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.CompoundButton
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.users.User
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.data.ProductModificatorBinding
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import java.math.BigDecimal

/** Order editing in OrderEditActivity (terminal), opened as OrdersFragment/MainActivity open it. */
@RunWith(RobolectricTestRunner::class)
class OrderEditTerminalTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = DatabaseHelper.getInstance(app).writableDatabase
    /**
     * A user with role r-waiter, used where a limit applies only to non-admins.
     */
    private val waiter = User("u-waiter", "Петров", "Пётр", null, null, null, "r-waiter", "Официант")
    private val tea = product("p-tea", "Чай", "50.00", parent = null)
    /**
     * The parent "g-soups" puts borsch inside the soups group, so it is missing from the top-level
     * list.
     */
    private val borsch = product("p-borsch", "Борщ", "250.00", parent = "g-soups")
    /**
     * A kg measure makes cheese the weighed product, which opens the weight dialog as soon as it
     * is added.
     */
    private val cheese = product("p-cheese", "Сыр", "800.00", parent = null, measure = Measure("кг", 3, 166))
    /**
     * A price of "0" makes this the product that asks for its price when added.
     */
    private val free = product("p-free", "Свободная цена", "0", parent = null)
    /**
     * TOBACCO_MARKED makes adding this product start ScanMarkActivity for a mark.
     */
    private val cigarettes = product("p-cig", "Сигареты", "200.00", parent = null, type = ProductType.TOBACCO_MARKED)

    @Before
    fun setUp() {
        signInAdmin("SETTINGS_MENU")
        TerminalStore.putRole("r-waiter", "Официант")
        TerminalStore.putUser(waiter)
        TerminalStore.putProduct(ProductItem.ProductGroup("g-soups", null, "1", "Супы", TaxNumber.NO_VAT))
        listOf(tea, borsch, cheese, free, cigarettes).forEach { TerminalStore.putProduct(it) }
        listOf("OrderPosition", "Orders").forEach { db.execSQL("DELETE FROM $it") }
        ActionsDBHelper.getInstance(app).writableDatabase.execSQL("DELETE FROM Actions")
        // Cleared, so a weight set by one test does not carry into the next.
        DeviceServiceConnector.weightInGrams = null
        // receivers of earlier tests' screens are dropped: the app's broadcasts reach only this test's
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits (bounded) for work on background threads that ends on the main looper. */
    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
        // The condition is checked once more after the loop, so a timeout fails the test.
        assertTrue(condition())
    }

    private fun edit(orderUuid: String? = null) = openEditor(orderUuid).also { idle() }

    /**
     * Rows without a tv_name, such as the back row inside a group, show as "←".
     */
    private fun Activity.names(listId: Int) = rows(listId).map { it.findViewById<TextView>(R.id.tv_name)?.text?.toString() ?: "←" }

    private fun Activity.click(listId: Int, name: String, childId: Int? = null) {
        // first() throws if no row has this name.
        val row = rows(listId).first { it.findViewById<TextView>(R.id.tv_name)?.text?.toString() == name }
        (childId?.let { row.findViewById<View>(it) } ?: row).performClick()
        idle()
    }

    private fun OrderEditActivity.positions() = orderPositionsFragment.orderPositions
    /**
     * stripTrailingZeros and toPlainString turn 2.000 into "2" and 1.250 into "1.25", so
     * quantities compare as plain strings.
     */
    private fun OrderEditActivity.quantities() = positions().associate { it.productName to it.quantity.stripTrailingZeros().toPlainString() }
    /**
     * The cast fails if no fragment carries this tag.
     */
    private fun OrderEditActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    /**
     * Looks inside the dialog window; requireDialog throws if the fragment has no dialog.
     */
    private fun DialogFragment.view(id: Int): View = requireDialog().findViewById(id)

    @Test
    fun catalogueBrowsesGroupsAndSearchesProducts() {
        val activity = edit()
        // At the top level, the group comes before the products, which follow in alphabetical
        // order; borsch is not among them.
        assertEquals(listOf("Супы", "Свободная цена", "Сигареты", "Сыр", "Чай"), activity.names(R.id.rv_products))
        activity.click(R.id.rv_products, "Супы")
        // Inside the group, the nameless back row comes first, then borsch.
        assertEquals(listOf("←", "Борщ"), activity.names(R.id.rv_products))
        activity.rows(R.id.rv_products).first().performClick() // назад
        idle()
        // Back at the top level, all five entries return.
        assertEquals(5, activity.rows(R.id.rv_products).size)

        activity.findViewById<EditText>(R.id.et_filter).setText("бор")
        // Filtering finishes off the main thread, so the list is polled; the lower-case "бор" must
        // match Борщ.
        awaitMain { activity.names(R.id.rv_products) == listOf("Борщ") }
        activity.click(R.id.rv_products, "Борщ")
        // Adding a product from the search results starts its quantity at 1.
        assertEquals(mapOf("Борщ" to "1"), activity.quantities())
    }

    @Test
    fun plusMinusAndDeleteFollowTheConfirmationSetting() {
        val activity = edit()
        // Two clicks on one product raise a single position to 2 rather than adding a second
        // position.
        activity.click(R.id.rv_products, "Чай"); activity.click(R.id.rv_products, "Чай")
        assertEquals(mapOf("Чай" to "2"), activity.quantities())
        activity.click(R.id.rv_positions, "Чай", R.id.iv_increase)
        // 2, plus one gives 3, then minus one twice gives 1.
        activity.click(R.id.rv_positions, "Чай", R.id.iv_decrease); activity.click(R.id.rv_positions, "Чай", R.id.iv_decrease)
        assertEquals(mapOf("Чай" to "1"), activity.quantities())
        activity.click(R.id.rv_positions, "Чай", R.id.iv_decrease) // 1 → удалить? (подтверждение)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.positions().isEmpty())

        // swipe: with the confirmation setting a dialog asks first, without it the row goes at once
        activity.click(R.id.rv_products, "Чай")
        // The setting changes after the position is added, and the swipe reads it when it runs.
        SettingsHelper.setConfirmDeletionOfPositions(app, true)
        activity.swipe(0)
        // With confirmation on, the position stays until the dialog's positive button is pressed.
        assertEquals(1, activity.positions().size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.positions().isEmpty())
        activity.click(R.id.rv_products, "Чай")
        SettingsHelper.setConfirmDeletionOfPositions(app, false)
        activity.swipe(0)
        // With confirmation off, the position is gone right after the swipe.
        assertTrue(activity.positions().isEmpty())
    }

    private fun OrderEditActivity.swipe(index: Int) {
        val list = findViewById<RecyclerView>(R.id.rv_positions)
        rows(R.id.rv_positions)
        // ItemTouchHelper is an item decoration, so it is found among the list's decorations;
        // single() requires exactly one.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // Reading the private mCallback field reaches the callback, so onSwiped can be called
        // without simulating a touch drag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // The direction follows the swipe-to-right setting.
        val direction = if (SettingsHelper.isSwipeToRight(app)) ItemTouchHelper.RIGHT else ItemTouchHelper.LEFT
        callback.onSwiped(list.findViewHolderForAdapterPosition(index)!!, direction)
        idle()
    }

    @Test
    fun quantityPriceAndWeightDialog() {
        val activity = edit()
        // a weighed product opens the dialog at once; the weight comes from the scales
        DeviceServiceConnector.weightInGrams = BigDecimal(1250)
        activity.click(R.id.rv_products, "Сыр")
        val weigh = activity.dialog("PositionEditDialog")
        weigh.view(R.id.iv_get_weight).performClick()
        // 1250 g from the scales must show as "1.250" in the quantity field once the read
        // finishes.
        awaitMain { (weigh.view(R.id.et_quantity) as EditText).text.toString() == "1.250" }
        weigh.view(R.id.btn_save).performClick()
        idle()
        // The weight is saved as 1.25 kg.
        assertEquals(mapOf("Сыр" to "1.25"), activity.quantities())

        // a free-price product asks for its price
        activity.click(R.id.rv_products, "Свободная цена")
        val price = activity.dialog("PositionEditDialog")
        // The price field must be visible for a product priced at zero.
        assertEquals(View.VISIBLE, price.view(R.id.et_price).visibility)
        (price.view(R.id.et_price) as EditText).setText("99")
        price.view(R.id.btn_save).performClick()
        idle()
        // The typed "99" is stored as 99.00, with two decimals.
        assertEquals(BigDecimal("99.00"), activity.positions().single { it.productName == "Свободная цена" }.productPrice)

        // the quantity of a chosen position, from the position panel
        activity.click(R.id.rv_positions, "Сыр")
        activity.findViewById<View>(R.id.buttonQuantity).performClick()
        idle()
        val quantity = activity.dialog("PositionEditDialog")
        (quantity.view(R.id.et_quantity) as EditText).setText("0")
        quantity.view(R.id.btn_save).performClick()
        // The error is read without idling, straight after the click.
        assertEquals(app.getString(R.string.error_wrong_value), (quantity.view(R.id.et_quantity) as EditText).error)
        (quantity.view(R.id.et_quantity) as EditText).setText("2.5")
        quantity.view(R.id.btn_save).performClick()
        idle()
        // 2.5 replaces the weighed 1.25.
        assertEquals("2.5", activity.quantities()["Сыр"])
    }


    @Test
    fun markedProductTakesATypedMarkAndRefusesARepeatedOne() {
        val activity = edit()
        // Each scan adds cigarettes, which starts ScanMarkActivity for a result; the mark is
        // typed, Done is pressed, and the scan activity's result code and intent are fed back to
        // the editor.
        fun scan(mark: String) {
            activity.click(R.id.rv_products, "Сигареты")
            val scanIntent = shadowOf(activity).nextStartedActivityForResult.intent
            val scan = Robolectric.buildActivity(ScanMarkActivity::class.java, scanIntent).setup().get()
            scan.findViewById<EditText>(R.id.edit_mark_et).setText(mark)
            scan.findViewById<View>(R.id.buttonDone).performClick()
            assertTrue(scan.isFinishing)
            shadowOf(activity).receiveResult(scanIntent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
            idle()
        }
        scan("010460406000600021N4N57RSCBUZTQ")
        assertEquals("010460406000600021N4N57RSCBUZTQ", activity.positions().single().mark)
        // The same mark a second time must add nothing and show the duplicate-mark toast.
        scan("010460406000600021N4N57RSCBUZTQ")
        assertEquals(1, activity.positions().size)
        assertEquals("Товар с такой маркой уже зарегистрирован в документе.", ShadowToast.getTextOfLatestToast())
        // a marked position's quantity is not changed by steps
        activity.click(R.id.rv_positions, "Сигареты", R.id.iv_increase)
        assertEquals("1", activity.quantities()["Сигареты"])
    }

    /** An order kept without a table ("без стола" when created), as the order list holds it. */
    private fun saved(vararg positions: Pair<ProductItem.Product, String>, printed: Boolean = false) = Order(admin, null).apply {
        // With printed set, quantityPrinted equals quantity for every position, as if all of it
        // were sent to the kitchen.
        setPositions(positions.map { (p, q) -> OrderPosition(uuid, p, BigDecimal(q), null, null).apply { if (printed) quantityPrinted = quantity } })
        // The order is written to the database, so edit can open it by uuid.
        write(db)
    }

    private fun OrderEditActivity.save() {
        findViewById<View>(R.id.btn_next).performClick() // каталог → действия с заказом
        idle()
        // The second btn_next, inside the order actions fragment, is the click after which the
        // tests read the order as saved.
        orderActionsFragment.requireView().findViewById<View>(R.id.btn_next).performClick()
        idle()
    }

    private fun journal(type: Action.Type): List<Action> {
        // Polls the whole journal every 20 ms for up to five seconds until an action of this type
        // appears. On a timeout it returns an empty list, so the callers' checks fail.
        val end = System.currentTimeMillis() + 5000
        var found = emptyList<Action>()
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            found = Action.selectFilter(ActionsDBHelper.getInstance(app).writableDatabase, null, null, false).filter { it.type == type }
            Thread.sleep(20)
        }
        return found
    }

    @Test
    fun positionDiscountAndOrderDiscountFixedPercentAndRemoved() {
        val order = saved(tea to "2", borsch to "1")
        val activity = edit(order.uuid)
        // An order written with no table shows "Без стола" on the table button.
        assertEquals("Без стола", activity.findViewById<TextView>(R.id.table_text_btn).text.toString())

        // 10 % off the tea: the open order keeps it at once
        activity.click(R.id.rv_positions, "Чай")
        activity.findViewById<View>(R.id.buttonDiscount).performClick()
        idle()
        val position = activity.dialog("discountEdit")
        (position.view(R.id.et_quantity) as EditText).setText("10")
        position.view(R.id.btn_save).performClick()
        idle()
        // 10 % off 50.00 gives 45.00, read back from the database to show the discount was stored
        // without saving.
        assertEquals(BigDecimal("45.00"), Order.select(db, order.uuid)!!.positions.single { it.productName == "Чай" }.productPriceWithDiscount)

        // A null value presses Remove; otherwise the toggle picks fixed when checked and percent
        // when unchecked, the value is typed, and Done is pressed.
        fun orderDiscount(value: String?, fixed: Boolean = false) {
            activity.findViewById<View>(R.id.ib_menu).performClick()
            idle()
            val dialog = activity.dialog("TAG_DISCOUNT")
            if (value != null) {
                (dialog.view(R.id.toggleDiscountType) as CompoundButton).isChecked = fixed
                (dialog.view(R.id.editDiscountValue) as EditText).setText(value)
            }
            dialog.view(if (value == null) R.id.buttonRemove else R.id.buttonDone).performClick()
            idle()
        }
        val label = activity.findViewById<TextView>(R.id.textDiscount)
        orderDiscount("100", fixed = true)
        // The fixed 100 is held on the activity's order before any save.
        assertEquals(Order.Discount.FixedDiscount(BigDecimal("100")), activity.order!!.discount)
        orderDiscount("10")
        assertTrue(label.text.startsWith("Скидка: 10%"))
        activity.save()
        // The database gets the percent discount that replaced the fixed one.
        assertEquals(Order.Discount.PercentDiscount(BigDecimal("10")), Order.select(db, order.uuid)!!.discount)
        // The journal records the discount value as "10%".
        assertEquals("10%", journal(Action.Type.setDiscount).single().value!!.getString("discount"))

        orderDiscount(null)
        // Removing the order discount hides its panel.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutOrderDiscount).visibility)
        activity.save()
        assertNull(Order.select(db, order.uuid)!!.discount)
        assertEquals(1, journal(Action.Type.deleteDiscount).size)
    }

    @Test
    fun modificatorsAtAFixedPriceAndThroughThePriceDialog() {
        // Sugar has a fixed price of 5.00 and is not editable; lemon has no price and is editable.
        Modificator.import(db, ServerAPI.GSON.fromJson("""[{"uuid":"m-sugar","name":"Сахар","price":5.00,"editable":false,"writeoff":false},
            {"uuid":"m-lemon","name":"Лимон","editable":true,"writeoff":false}]""", Array<Modificator>::class.java).toList())
        // Sugar's binding has no product uuid and lemon's names p-tea, and both are listed for tea
        // below.
        ProductModificatorBinding.import(db, listOf(ProductModificatorBinding(null, "m-sugar", 0), ProductModificatorBinding("p-tea", "m-lemon", 1)))
        val activity = edit()
        activity.click(R.id.rv_products, "Чай")
        activity.click(R.id.rv_positions, "Чай")
        activity.findViewById<View>(R.id.buttonModificators).performClick()
        idle()
        assertEquals(listOf("Сахар", "Лимон"), activity.names(R.id.recyclerView))
        activity.click(R.id.recyclerView, "Сахар") // fixed price: added at once
        activity.click(R.id.recyclerView, "Лимон") // no price: asked for
        val price = activity.dialog("modificatorEdit")
        (price.view(R.id.et_price) as EditText).setText("15")
        price.view(R.id.btn_save).performClick()
        idle()
        // Totals without the document discount: 5 for sugar and the 15 typed for lemon.
        assertEquals(listOf("Сахар" to "5", "Лимон" to "15"),
            activity.positions().single().modificators.map { it.name to it.totalWithoutDocumentDiscount.stripTrailingZeros().toPlainString() })
    }

    @Test
    fun printedQuantityIsLockedForNonAdminsWhenTheSettingSaysSo() {
        // Turns on the limit that stops non-admins from going below the quantity already printed.
        SettingsHelper(app).restrictPrintedQuantityForNonAdmin = true
        Modificator.import(db, ServerAPI.GSON.fromJson("""[{"uuid":"m-sugar","name":"Сахар","price":5.00,"editable":false,"writeoff":false}]""", Array<Modificator>::class.java).toList())
        ProductModificatorBinding.import(db, listOf(ProductModificatorBinding(null, "m-sugar", 0)))
        val order = saved(tea to "2", printed = true)
        // From here the waiter, not an admin, is the current user.
        UserApi.authenticate(waiter.uuid)
        val activity = edit(order.uuid)
        // The expected message carries the printed quantity, "2".
        val limit = app.getString(R.string.position_printed_quantity_limit, "2")

        activity.click(R.id.rv_positions, "Чай", R.id.iv_decrease)
        // Decreasing from 2 is refused, and the quantity stays 2.
        assertEquals("2", activity.quantities()["Чай"])
        assertEquals(limit, ShadowToast.getTextOfLatestToast())
        activity.click(R.id.rv_positions, "Чай")
        activity.findViewById<View>(R.id.buttonQuantity).performClick()
        idle()
        val quantity = activity.dialog("PositionEditDialog")
        (quantity.view(R.id.et_quantity) as EditText).setText("1")
        quantity.view(R.id.btn_save).performClick()
        // 1 is below the printed 2, so the field shows the limit message as its error.
        assertEquals(limit, (quantity.view(R.id.et_quantity) as EditText).error)
        (quantity.view(R.id.et_quantity) as EditText).setText("3")
        quantity.view(R.id.btn_save).performClick()
        idle()
        // Raising the quantity to 3 is allowed.
        assertEquals("3", activity.quantities()["Чай"])
        // no modificator once the position went to the kitchen
        activity.click(R.id.rv_positions, "Чай")
        activity.findViewById<View>(R.id.buttonModificators).performClick()
        idle()
        activity.click(R.id.recyclerView, "Сахар")
        // Picking sugar for a printed position adds no modificator.
        assertTrue(activity.positions().single().modificators.isEmpty())

        // an administrator may go below the printed quantity
        UserApi.authenticate(admin.uuid)
        // 3 minus one twice gives 1, below the printed 2, which the admin is allowed.
        activity.click(R.id.rv_positions, "Чай", R.id.iv_decrease); activity.click(R.id.rv_positions, "Чай", R.id.iv_decrease)
        assertEquals("1", activity.quantities()["Чай"])
    }
}
