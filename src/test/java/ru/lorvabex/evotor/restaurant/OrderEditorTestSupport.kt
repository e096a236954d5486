package ru.lorvabex.evotor.restaurant

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.evotor.framework.TerminalProvider
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.users.User
import ru.evotor.framework.users.UserApi
import java.math.BigDecimal

/** Shared pieces of the order editor tests. */

/** The terminal's administrator, whom [signInAdmin] signs in. */
val admin = User("u-admin", "Иванова", "Анна", null, null, null, "r-admin", "Администратор")

/** A fresh terminal stand-in with [admin] signed in, their role holding [grants]. */
fun signInAdmin(vararg grants: String) {
    TerminalStore.reset()
    // Providers are registered after the reset so SDK calls through the content resolver reach
    // this test's store. One is registered per authority so that every URI the SDK uses resolves.
    TerminalProvider.AUTHORITIES.forEach { Robolectric.setupContentProvider(TerminalProvider::class.java, it) }
    TerminalStore.putRole("r-admin", "Администратор", *grants)
    TerminalStore.putUser(admin)
    UserApi.authenticate(admin.uuid)
}

/** A catalogue product of the SDK stand-in. */
fun product(uuid: String, name: String, price: String, parent: String? = null, measure: Measure = Measure("шт", 0, 796),
            type: ProductType = ProductType.NORMAL) = ProductItem.Product(
    uuid, parent, uuid, name, TaxNumber.NO_VAT, type, BigDecimal(price), null, BigDecimal.TEN, null,
    measure, null, null, null, null, null, null, null
)

/** OrderEditActivity started as OrdersFragment/MainActivity start it (a new order when [orderUuid] is null). */
fun openEditor(orderUuid: String?): OrderEditActivity {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    OrderEditActivity.start(host, orderUuid, null)
    // The editor is built from the very intent start() fired, so it sees the same extras the app
    // passes.
    return Robolectric.buildActivity(OrderEditActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
}

/** The rows of a list, laid out on a large screen. */
fun Activity.rows(listId: Int): List<View> {
    val list = findViewById<RecyclerView>(listId)
    // A RecyclerView creates its rows only once it is measured and laid out. At 1000x3000 a short
    // list binds every row, but rows below that height would not be returned.
    list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1000, 3000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}
