// Stand-in for the Evotor SDK, written for this build: the catalogue query builder; it runs as SQL
// on TerminalStore's COMMODITY table.
package ru.evotor.framework.inventory

import android.content.Context
import android.database.Cursor
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.Utils
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.query.Executor
import java.math.BigDecimal

class ProductQuery : Executor<ProductQuery, ProductQuery.SortOrder, ProductItem>() {

    private var sortOrder: SortOrder? = null

    inner class FieldFilter<T>(private val column: String) {
        private fun arg(value: Any) = if (value is Boolean) (if (value) "1" else "0") else value.toString()

        private fun add(condition: String, vararg args: String): ProductQuery = this@ProductQuery.also { it.addCondition(condition, *args) }

        fun equal(value: T?): ProductQuery =
            if (value == null) add("$column IS NULL") else add("$column = ?", arg(value))
        fun like(pattern: String): ProductQuery = add("$column LIKE ?", pattern)
        fun inside(values: Collection<T>?): ProductQuery {
            val list = values.orEmpty().filterNotNull()
            return add("$column IN (${list.joinToString(",") { "?" }})", *list.map { arg(it) }.toTypedArray())
        }
    }

    val uuid get() = FieldFilter<String>("UUID")
    val parentUuid get() = FieldFilter<String>("PARENT_UUID")
    val code get() = FieldFilter<String>("CODE")
    val name get() = FieldFilter<String>("NAME")

    fun addFieldFilter(column: String): FieldFilter<Any> = FieldFilter(column)
    @JvmName("addTypedFieldFilter")
    fun <T> addFieldFilter(column: String): FieldFilter<T> = FieldFilter(column)

    fun and(): ProductQuery = apply { pendingJoin = "AND" }
    fun or(): ProductQuery = apply { pendingJoin = "OR" }
    fun and(other: Executor<ProductQuery, SortOrder, ProductItem>): ProductQuery = join("AND", other)
    fun or(other: Executor<ProductQuery, SortOrder, ProductItem>): ProductQuery = join("OR", other)
    private fun join(op: String, other: Executor<ProductQuery, SortOrder, ProductItem>) = apply {
        if (other.selection.isNotEmpty()) {
            pendingJoin = pendingJoin ?: op
            addCondition("(${other.selection})", *other.selectionArgs.toTypedArray())
        }
    }

    fun noFilters(): ProductQuery = apply { selection.setLength(0); selectionArgs.clear() }

    fun sortOrder(order: SortOrder): ProductQuery = apply { sortOrder = order }

    /**
     * Runs the selection as SQL on TerminalStore's in-process database and ignores the context,
     * whereas the SDK's query goes to the terminal's inventory content provider.
     */
    override fun execute(context: Context): ru.evotor.query.Cursor<ProductItem?>? {
        val cursor = TerminalStore.db.query("COMMODITY", null, selection.toString().ifEmpty { null },
            selectionArgs.toTypedArray(), null, null, sortOrder?.terms?.joinToString(", ")?.ifEmpty { null })
        return object : ru.evotor.query.Cursor<ProductItem?>(cursor) {
            override fun getValue() = readItem(this)
        }
    }

    class SortOrder {
        internal val terms = ArrayList<String>()

        inner class FieldSorter(private val column: String) {
            fun asc(): SortOrder = this@SortOrder.also { terms += "$column ASC" }
            fun desc(): SortOrder = this@SortOrder.also { terms += "$column DESC" }
        }

        fun addFieldSorter(column: String) = FieldSorter(column)
        val uuid get() = FieldSorter("UUID")
        val code get() = FieldSorter("CODE")
        val name get() = FieldSorter("NAME")
    }

    companion object {
        private fun Cursor.str(column: String) = getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getString(it) }
        private fun Cursor.long(column: String) = getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getLong(it) }
        private fun Long.shift(digits: Int) = BigDecimal.valueOf(this, digits)

        /** The row of the COMMODITY table under the cursor. */
        fun readItem(c: Cursor): ProductItem {
            val uuid = c.str("UUID")!!
            val taxNumber = Utils.safeValueOf(TaxNumber::class.java, c.str("TAX_NUMBER"), TaxNumber.NO_VAT)
            if ((c.long("IS_GROUP") ?: 0) > 0) return ProductItem.ProductGroup(uuid, c.str("PARENT_UUID"), c.str("CODE"), c.str("NAME") ?: "", taxNumber)
            return ProductItem.Product(
                uuid, c.str("PARENT_UUID"), c.str("CODE"), c.str("NAME") ?: "", taxNumber,
                Utils.safeValueOf(ProductType::class.java, c.str("TYPE"), ProductType.NORMAL),
                (c.long("PRICE_OUT") ?: 0).shift(2), c.long("COST_PRICE")?.shift(2), (c.long("QUANTITY") ?: 0).shift(3),
                c.str("DESCRIPTION"),
                Measure(c.str("MEASURE_NAME") ?: "шт", c.long("MEASURE_PRECISION")?.toInt() ?: 0, c.long("MEASURE_CODE")?.toInt() ?: 0),
                c.long("ALCOHOL_BY_VOLUME")?.shift(3), c.long("ALCOHOL_PRODUCT_KIND_CODE"), c.long("TARE_VOLUME")?.shift(3),
                c.str("CLASSIFICATION_CODE"),
                c.str("ALLOW_PARTIAL_SALE")?.let { ProductItem.AllowPartialRealization.valueOf(it) },
                c.long("IS_EXCISABLE")?.let { it != 0L }, c.long("IS_AGE_LIMITED")?.let { it != 0L }
            )
        }
    }
}
