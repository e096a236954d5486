/*
 * Lists product groups and products from AbstractProvider in a RecyclerView, letting the user open
 * groups, step back out of them and search by name. Opened groups are kept on the mBreadcrumbs
 * stack. load(group) asks the provider for that group's contents and, in the reply, pushes the
 * group and puts a null back row first whenever the stack is not empty. Search runs through an
 * android Filter that waits on its worker thread for the provider's answer and then replaces the
 * rows without touching the stack. Product clicks go to onProductClickCallback, while group and
 * back clicks reload the list.
 */
package ru.lorvabex.evotor.restaurant.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Stack
import java.util.concurrent.Semaphore
import ru.evotor.framework.inventory.ProductItem
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.interfaces.OnRecyclerViewItemClicked

class ProductsAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives the tapped product; while it is null, product taps do nothing.
     */
    var onProductClickCallback: OnRecyclerViewItemClicked<ProductItem.Product>? = null

    private val provider: AbstractProvider
    /**
     * Rows currently shown, where null marks the back row.
     */
    private val data: MutableList<ProductItem?>
    /**
     * Groups opened so far, with the innermost on top.
     */
    private val mBreadcrumbs: Stack<ProductItem.ProductGroup>
    /**
     * A null group loads the top level. The group is pushed only once its contents arrive, so the
     * stack is never empty when a group's rows are shown, and each group view starts with a back
     * row.
     */
    fun load(group: ProductItem.ProductGroup?) {
        provider.selectProducts(if (group == null) null else group.uuid) { products ->
            val mutableList: MutableList<ProductItem?> = products.toMutableList<ProductItem?>()
            if (group != null) {
                mBreadcrumbs.push(group)
            }
            // a null entry stands for the "back" item
            if (!mBreadcrumbs.isEmpty()) {
                mutableList.add(0, null)
            }
            setData(mutableList)
        }
    }

    /**
     * Empty or null text is ignored and leaves the current rows as they are.
     */
    fun load(name: String?) {
        if (TextUtils.isEmpty(name)) {
            return
        }
        filter.filter(name)
    }

    /**
     * Clears the stack first so that the top-level list gets no back row.
     */
    fun home() {
        mBreadcrumbs.clear()
        load(null as ProductItem.ProductGroup?)
    }

    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        // Null maps to the back row and Product to a product row; any other item is treated as a
        // group.
        return if (item == null) TYPE_BACK else if (item is ProductItem.Product) TYPE_PRODUCT else TYPE_GROUP
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_BACK -> {
                val backView: View = inflater.inflate(R.layout.item_back, parent, false)
                val holderBack: HolderBack = HolderBack(backView)
                // Back rows need no position, because leaveGroup works only from the stack.
                holderBack.itemView.setOnClickListener(View.OnClickListener { leaveGroup() })
                holderBack
            }
            TYPE_PRODUCT -> {
                val productView: View = inflater.inflate(R.layout.item_product_item, parent, false)
                val holderProduct: HolderProduct = HolderProduct(productView)
                // The position is read when the tap happens, not when the holder is created, so
                // recycled holders act on their current row.
                holderProduct.itemView.setOnClickListener(View.OnClickListener { productClicked(holderProduct.getAdapterPosition()) })
                holderProduct
            }
            TYPE_GROUP -> {
                val groupView: View = inflater.inflate(R.layout.item_product_group, parent, false)
                val holderGroup: HolderGroup = HolderGroup(groupView)
                holderGroup.itemView.setOnClickListener(View.OnClickListener { openGroup(holderGroup.getAdapterPosition()) })
                holderGroup
            }
            else -> throw NotImplementedError()
        }
    }

    /**
     * Back rows have nothing to bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HolderGroup) {
            holder.tvName.setText(data[position]?.name)
        } else if (holder is HolderProduct) {
            holder.tvName.setText(data[position]?.name)
            // Only product rows reach this cast, because getItemViewType picks the product holder
            // just for Product items.
            val price = (data[position] as ProductItem.Product).price
            holder.tvPrice.setText(price.formatCurrencySymbol())
        }
    }

    private fun productClicked(position: Int) {
        // NO_POSITION appears when the holder is no longer bound to a row, for example during a
        // data change.
        if (position != RecyclerView.NO_POSITION && onProductClickCallback != null) {
            onProductClickCallback!!.onRecyclerViewItemClicked(data[position] as ProductItem.Product)
        }
    }

    private fun openGroup(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val group = data[position] as ProductItem.ProductGroup
        load(group)
    }

    private fun leaveGroup() {
        // Drops the group being shown.
        mBreadcrumbs.pop()
        if (mBreadcrumbs.isEmpty()) {
            load(null as ProductItem.ProductGroup?)
        } else {
            // Pops the parent too, because load pushes it again. Example: the stack [A, B] becomes
            // [A] after B is popped, A is popped and load(A) pushes A back.
            load(mBreadcrumbs.pop())
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    private fun setData(productItems: List<ProductItem?>) {
        data.clear()
        data.addAll(productItems)
        notifyDataSetChanged()
    }

    private val filter: Filter
    class HolderProduct(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvPrice: TextView = itemView.findViewById(ru.lorvabex.evotor.restaurant.android.R.id.tv_price)
    }

    class HolderGroup(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView

        init {
            tvName = itemView.findViewById<TextView>(R.id.tv_name)
        }
    }

    class HolderBack(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private const val TYPE_BACK = -1
        private const val TYPE_PRODUCT = 0
        private const val TYPE_GROUP = 1
    }

    init {
        provider = AbstractProvider.getInstance(context)
        data = ArrayList()
        mBreadcrumbs = Stack()
        filter = object : Filter() {
            // Runs on the Filter's worker thread, so blocking here does not stall the UI.
            protected override fun performFiltering(constraint: CharSequence?): FilterResults {
                if (constraint == null) return FilterResults()
                val semaphore = Semaphore(0)
                val results = FilterResults()
                provider.searchProducts(constraint.toString()) { productItems ->
                    results.values = productItems
                    results.count = productItems.size
                    semaphore.release()
                }
                // wait until the asynchronous search has delivered its results
                semaphore.acquire()
                return results
            }

            protected override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Runs on the UI thread. Search results are shown without a back row, and the
                // stack is left as it was.
                val productItems = results?.values as? List<ProductItem?>
                if (productItems != null) {
                    setData(productItems)
                }
            }
        }
        // Runs after filter is assigned; with an empty stack, the top level is shown without a
        // back row.
        load(null as ProductItem.ProductGroup?)
    }
}
