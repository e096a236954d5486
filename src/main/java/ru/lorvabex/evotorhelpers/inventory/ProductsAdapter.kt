/*
 * Shows the terminal's product catalogue as a RecyclerView that browses groups level by level or
 * searches products by name, code or barcode. Every reload goes through the Filter:
 * performFiltering queries the inventory, and publishResults swaps the list and refreshes the
 * rows. Inside a group, when not searching, a back row takes adapter position 0, so every position
 * is shifted by getPositionDelta before the list is indexed. If the context is a LifecycleOwner,
 * the adapter loads on each start and unregisters itself on destroy.
 */
package ru.lorvabex.evotorhelpers.inventory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import java.util.Stack
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductItem.Product
import ru.evotor.framework.inventory.ProductItem.ProductGroup
import ru.evotor.framework.inventory.ProductQuery
import ru.lorvabex.evotorhelpers.InventoryHelper
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.api.sanitize
import ru.lorvabex.helpers.peekOrNull
import ru.lorvabex.helpers.replaceAll

open class ProductsAdapter(protected val context: Context) : RecyclerView.Adapter<ProductsAdapter.ViewHolder>(), LifecycleObserver, Filterable {

    companion object {
        const val TYPE_GROUP = 0
        const val TYPE_PRODUCT = 1
        const val TYPE_BACK = 2
    }

    /**
     * True while the results of a non-blank query are shown; it hides the back row, so search
     * results start at position 0.
     */
    private var isFiltering = false

    /**
     * Groups opened so far; the top is the group whose children are listed, and an empty stack
     * means the root level.
     */
    private val breadcrumbs = Stack<ProductItem>()

    /**
     * Rows shown without the back row; it is replaced only in publishResults.
     */
    private val list = mutableListOf<ProductItem>()
    private val filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // загружаем данные
            val list = if (!constraint.isNullOrBlank()) {
                // Picks non-group items whose name or code contains the constraint, sorts them by
                // name, and throws if the query returns null.
                val result = ProductQuery()
                        .addFieldFilter<Boolean>("IS_GROUP")
                        .equal(false)
                        .and(ProductQuery().name.like("%$constraint%").or().code.like("%$constraint%"))
                        .sortOrder(ProductQuery.SortOrder().addFieldSorter("IS_GROUP").desc().name.asc())
                        .execute(context)
                        ?: throw RuntimeException("Не удалось выполнить запрос в БД терминала.")
                // Barcode matches are appended after the name and code matches.
                result.toList().sanitize() + InventoryHelper.getProductsByBarcode(context, constraint.toString())
            } else {
                // A blank query lists the children of the current group; a null uuid means the
                // root.
                InventoryHelper.getChilds(context, breadcrumbs.peekOrNull()?.uuid)
            }
            val results = FilterResults()
            results.count = list.size
            results.values = list
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // A null result leaves the current rows unchanged.
            if (results == null)
                return
            (results.values as? List<ProductItem>)?.let {
                // Set with the new list, so the row offset changes on the main thread together
                // with the rows.
                isFiltering = (constraint?.isBlank() == false)
                this@ProductsAdapter.list.replaceAll(it)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * In a group, when not searching, the delta is 1: adapter position 0 is the back row and
     * position 3 maps to list[2].
     */
    private fun getPositionDelta(): Int =
            if (breadcrumbs.isEmpty() || isFiltering)
                0
            else
                1

    init {
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
    }

    /**
     * Загружаем данные в список
     */
    private fun load(query: String? = null) {
        // Filter runs performFiltering on a worker thread and publishResults on the main thread,
        // so list changes only on the main thread.
        filter.filter(query)
    }

    /**
     * Проверяем, что данные по нужной номенклатуре нужно обновить
     */
    open fun invalidate(productUuid: String) {
        // Turns the list index into an adapter position by adding the delta; an unknown uuid is
        // ignored.
        list.indexOfFirst { it.uuid == productUuid }.takeIf { it >= 0 }?.let {
            notifyItemChanged(it + getPositionDelta())
        }
    }

    /**
     * Перейти на уровень выше
     */
    open fun up(): Boolean {
        // Returns false at the root level without changing anything; otherwise it pops one level
        // and reloads the parent's children.
        if (breadcrumbs.isEmpty())
            return false
        breadcrumbs.pop()
        load()
        return true
    }

    protected open fun open(group: ProductGroup) {
        // load() passes a null query, so publishResults clears isFiltering and the back row
        // appears for the opened group.
        breadcrumbs.add(group)
        load()
    }

    /**
     * Does nothing by default; subclasses override it to react to a product click.
     */
    protected open fun open(product: Product) {}

    /**
     * Subclasses may return their own layouts; any layout must contain R.id.textName for bind.
     */
    protected open fun getItemLayoutId(viewType: Int): Int {
        return when (viewType) {
            TYPE_GROUP -> R.layout.item_group
            TYPE_PRODUCT -> R.layout.item_product
            TYPE_BACK -> R.layout.item_back
            else -> throw RuntimeException("Неизвестный тип строки $viewType")
        }
    }

    override fun getFilter(): Filter {
        return filter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val layoutId = getItemLayoutId(viewType)
        return when (viewType) {
            TYPE_GROUP -> ViewHolder(inflater.inflate(layoutId, parent, false))
                    .also { vh ->
                        vh.itemView.setOnClickListener {
                            // A click while the rows are being updated gives NO_POSITION, so it is
                            // ignored before getItem indexes the list.
                            if (vh.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                            (getItem(vh) as ProductGroup).let { open(it) }
                        }
                    }
            TYPE_PRODUCT -> ViewHolder(inflater.inflate(layoutId, parent, false))
                    .also { vh ->
                        vh.itemView.setOnClickListener {
                            if (vh.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                            (getItem(vh) as Product).let { open(it) }
                        }
                    }
            TYPE_BACK -> ViewHolder(inflater.inflate(layoutId, parent, false))
                    .also { vh ->
                        vh.itemView.setOnClickListener {
                            // The back row pops one level, whatever its position.
                            up()
                        }
                    }

            else -> throw RuntimeException("Неизвестный тип строки $viewType")
        }
    }

    protected fun getItem(holder: ViewHolder): ProductItem {
        // Uses the current delta, so the holder's adapter position must be valid.
        return list[holder.adapterPosition - getPositionDelta()]
    }

    override fun getItemCount(): Int {
        return list.size + getPositionDelta()
    }

    override fun getItemViewType(position: Int): Int {
        // The index is -1 only when the delta is 1 and the position is 0.
        return when (val index = position - getPositionDelta()) {
            -1 -> TYPE_BACK
            else -> when (list[index]) {
                is ProductGroup -> TYPE_GROUP
                is Product -> TYPE_PRODUCT
                else -> throw RuntimeException("Неизвестный элемент номенклатуры ${list[index]::class.java}")
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val index = position - getPositionDelta()
        when (index) {
            -1 -> breadcrumbs.peek().let { holder.bind(it) }
            else -> list[index].let { onBindViewHolder(holder, it); holder.bind(it) }
        }
    }

    protected open fun onBindViewHolder(holder: ViewHolder, item: ProductItem) {}

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStarted() {
        // Reloads with a null query on each start, which discards any search on screen.
        load()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Shows only the item's name.
         */
        fun bind(item: ProductItem) {
            itemView.findViewById<TextView>(R.id.textName).text = item.name
        }

    }

}
