/*
 * Shows a catalogue of product groups and products in a RecyclerView, lets the user step into and
 * back out of groups, and searches products through an Android Filter. load(group) asks the
 * provider for a group's items, pushes the group onto a breadcrumb stack, may put a null
 * placeholder first, and hands the list to setData. getItemViewType turns each entry (null, group
 * or product, plus the picture setting) into a row type. Click listeners set in onCreateViewHolder
 * lead back into openGroup, leaveGroup or the Listener. onBindViewHolder fills rows from two
 * per-uuid caches that are filled lazily from the database.
 */
package ru.lorvabex.evotor.restaurant.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Stack

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductItem.Product
import ru.evotor.framework.inventory.ProductItem.ProductGroup
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.ProductDetails
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.helpers.peekOrNull
import ru.lorvabex.helpers.replaceAll
import ru.lorvabex.helpers.formatCurrencySymbol

class ProductsAdapterWithPicture(private val context: Context) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Read when a load callback builds the list: at top level it adds a null placeholder that
     * renders as the expanded button.
     */
    var chooseBeerTapEnabled: Boolean = false
    var onProductClickCallback: Listener? = null

    private val databaseHelper = DatabaseHelper.getInstance(context)
    private val provider = AbstractProvider.getInstance(context)
    /**
     * A null entry is a placeholder row: it shows as the expanded button at top level and as the
     * back row anywhere else.
     */
    private val data: MutableList<ProductItem?> = ArrayList()
    /**
     * Image URLs by uuid. Only non-null URLs are stored, so items without a picture query the
     * database again on every bind.
     */
    private val pictureList: MutableMap<String, String> = LinkedHashMap()
    /**
     * Details by uuid, kept the same way as pictureList: a missing database result is not cached.
     */
    private val productDetails: MutableMap<String, ProductDetails> = LinkedHashMap()

    private val isDisplayPicture = SettingsHelper.getInstance(context).isDisplayPictureInAdapter

    /**
     * Filtering sets this to SEARCH and every group load sets it back to NORMAL.
     */
    var mode = Mode.NORMAL

    /**
     * The top entry is the group on screen. load pushes onto it and leaveGroup/reload pop from it.
     */
    private val mBreadcrumbs = Stack<ProductGroup>()

    private val filter = object : Filter(){

        // Filter runs this off the main thread, so blocking here is allowed. The asynchronous
        // provider search is turned into the synchronous return that Filter expects.
        override fun performFiltering(constraint: CharSequence?): FilterResults? {
            // поиск товара
            constraint ?: return FilterResults()

            mode = Mode.SEARCH
            // Starts with zero permits, so acquire waits for the callback's release. If the
            // callback runs before acquire, the permit is kept and acquire returns at once.
            val lock = java.util.concurrent.Semaphore(0)
            val results = FilterResults()
            provider.searchProducts(constraint.toString()) {
                results.values = it
                results.count = it.size
                lock.release()
            }
            lock.acquire()
            return results
        }

        // Runs on the main thread. If values is not a list (for example the empty result for a
        // null constraint), the current rows stay as they are.
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // результат поиска
            @Suppress("UNCHECKED_CAST")
            (results?.values as? List<ProductItem?>)?.let(::setData)
        }
    }

    /**
     * May be null. In that case load(null) asks for items with no group uuid and pushes nothing.
     */
    private var rootFolder = provider.getRootFolder()

    /**
     * Caches the root's details up front, then shows the root level.
     */
    init {
        rootFolder?.let {
            getDetails(it.uuid)
        }
        load(rootFolder)
    }

    /**
     * Example: from root R, opening A gives stack [R, A]. The top is not R, so a back row comes
     * first. At [R], the first branch fails and the expanded button is added only if
     * chooseBeerTapEnabled is set. Because only the first matching branch runs, at most one
     * placeholder is added.
     */
    fun load(group: ProductGroup?) {
        mode = Mode.NORMAL
        provider.selectProducts(group?.uuid) {
            val list = ArrayList<ProductItem?>(it)

            group?.let(mBreadcrumbs::push)

            when {
                mBreadcrumbs.isNotEmpty() && mBreadcrumbs.peek() != rootFolder -> list.add(0, null)
                chooseBeerTapEnabled && isTopLevelGroup -> list.add(0, null)
            }
            setData(list)
        }
    }

    /**
     * A null or empty name does nothing, so clearing the search text does not restore the group
     * view here.
     */
    fun load(name: String?) {
        if (!name.isNullOrEmpty()) {
            filter.filter(name)
        }
    }

    /**
     * The stack is cleared first so that loading the root leaves it as the only entry.
     */
    fun home() {
        mBreadcrumbs.clear()
        load(rootFolder)
    }

    fun reload() {
        // Reloads the group on top of the stack, falling back to the root when nothing has been
        // opened. The top entry is popped first because load() pushes the group again.
        val group: ProductGroup? = if (mBreadcrumbs.isEmpty()) null else mBreadcrumbs.pop()
        load(group ?: rootFolder)
    }

    /**
     * With a root folder, top level means the root is on top of the stack. Without one, it means
     * nothing has been pushed.
     */
    val isTopLevelGroup: Boolean
        get() = if (rootFolder == null) mBreadcrumbs.isEmpty()
        else mBreadcrumbs.peek() == rootFolder

    /**
     * Example: a null entry with stack [R] gives TYPE_EXPANDED_BUTTON, and with [R, A] it gives
     * TYPE_BACK. A group with pictures disabled falls through to TYPE_GROUP.
     */
    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        return when {
            item == null && isTopLevelGroup -> TYPE_EXPANDED_BUTTON
            item == null -> TYPE_BACK
            item is ProductGroup && isDisplayPicture -> TYPE_GROUP_WITH_PICTURE
            item is Product && isDisplayPicture -> TYPE_PRODUCT_WITH_PICTURE
            item is Product && !isDisplayPicture -> TYPE_PRODUCT
            else -> TYPE_GROUP
        }
    }

    /**
     * Listeners read adapterPosition when the click happens rather than at bind time, so a
     * recycled holder reports the row it shows now.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        val holder: ViewHolder = when (viewType) {
            TYPE_EXPANDED_BUTTON -> {
                val v = layoutInflater.inflate(R.layout.item_expanded_button, parent, false)
                HolderExpandedButton(v).apply {
                    itemView.setOnClickListener({ onProductClickCallback?.onExpandedButtonClicked() })
                }
            }
            TYPE_BACK -> {
                val v = layoutInflater.inflate(R.layout.item_back, parent, false)
                HolderBack(v).apply {
                    itemView.setOnClickListener({ leaveGroup() })
                }
            }
            TYPE_PRODUCT -> {
                val v = layoutInflater.inflate(R.layout.item_product_item, parent, false)
                HolderProduct(v).apply {
                    itemView.setOnClickListener({ productClicked(adapterPosition) })
                }
            }
            TYPE_GROUP -> {
                val v = layoutInflater.inflate(R.layout.item_product_group, parent, false)
                HolderGroup(v).apply {
                    itemView.setOnClickListener({ openGroup(adapterPosition) })
                }
            }
            TYPE_PRODUCT_WITH_PICTURE -> {
                val v = layoutInflater.inflate(R.layout.item_product_item_with_picture, parent, false)
                HolderProductWithPicture(v).apply {
                    itemView.setOnClickListener({ productClicked(adapterPosition) })
                }
            }
            TYPE_GROUP_WITH_PICTURE -> {
                val v = layoutInflater.inflate(R.layout.item_product_group_with_picture, parent, false)
                HolderGroupWithPicture(v).apply {
                    itemView.setOnClickListener({ openGroup(adapterPosition) })
                }
            }
            else -> throw NotImplementedError()
        }
        return holder
    }

    /**
     * The back and expanded-button holders have nothing to bind and match no branch. For null
     * placeholders getDetails returns null, so isStopTerminal is false.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        val productDetails = getDetails(item?.uuid)
        val isStopTerminal = productDetails?.isUnavailable ?: false
        when (holder) {
            is HolderGroup -> {
                holder.tvName.text = item?.name
                // The blocker image shows when the item's details mark it unavailable.
                holder.imgBlock.visibility = if (isStopTerminal) View.VISIBLE else View.GONE
            }
            is HolderProduct -> {
                val product = data[position] as Product
                holder.tvName.text = product.name
                holder.tvPrice.text = product.price.formatCurrencySymbol()
                holder.imgBlock.visibility = if (isStopTerminal) View.VISIBLE else View.GONE
            }
            is HolderGroupWithPicture -> {
                holder.imgBlock.visibility = if (isStopTerminal) View.VISIBLE else View.GONE
                // If a URL exists, the picture and the lower name label are shown. Otherwise the
                // centred name is shown and the image is cleared.
                getPictureUrl(item?.uuid)?.let {
                    displayWithPicture(holder, item, it)
                } ?: displayOnlyText(holder, item)
            }
            is HolderProductWithPicture -> {
                val product = data[position] as Product
                holder.imgBlock.visibility = if (isStopTerminal) View.VISIBLE else View.GONE
                holder.tvName.text = product.name
                holder.tvPrice.text = product.price.formatCurrencySymbol()
                // A null URL makes loadImage clear and hide the image view, so a recycled holder
                // does not keep an earlier product's picture.
                getPictureUrl(product.uuid).also {
                    loadImage(it, holder.img)
                }
            }
        }
    }

    /**
     * A cache hit is returned directly. A miss reads the database and stores only a non-null
     * result.
     */
    private fun getDetails(uuid: String?): ProductDetails? {
        uuid ?: return null
        return productDetails[uuid] ?: ProductDetails.get(databaseHelper.writableDatabase, uuid)?.apply {
            productDetails[uuid] = this
        }
    }

    /**
     * Reads the database separately from getDetails, even when that item's details are already
     * cached.
     */
    private fun getPictureUrl(uuid: String?): String? {
        uuid ?: return null

        pictureList[uuid]?.let { return it }

        val productDetails = ProductDetails.get(databaseHelper.writableDatabase, uuid) ?: return null
        val imgUrl = productDetails.imageUrl ?: return null
        pictureList.put(uuid, imgUrl)

        return imgUrl
    }

    private fun displayOnlyText(holder: HolderGroupWithPicture, group: ProductItem?) {
        holder.tvNameCenter.text = group?.name
        holder.tvNameCenter.visibility = View.VISIBLE
        holder.tvName.visibility = View.GONE
        holder.img.clearGlide()
    }

    private fun displayWithPicture(holder: HolderGroupWithPicture, group: ProductItem?, imgUrl: String) {
        holder.tvName.text = group?.name
        holder.tvName.visibility = View.VISIBLE
        loadImage(imgUrl, holder.img)
        holder.tvNameCenter.visibility = View.GONE
    }

    private fun loadImage(imgUrl: String?, img: ImageView) {
        if (imgUrl == null) {
            img.clearGlide()
            return
        }
        // Needed because clearGlide may have hidden this view while it showed an earlier item.
        img.visibility = View.VISIBLE
        Glide.with(context).load(imgUrl)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade()).into(img)
    }

    /**
     * Cancels any pending or shown Glide load for the view and hides it.
     */
    private fun ImageView.clearGlide() {
        Glide.with(context).clear(this)
        visibility = View.GONE
    }

    /**
     * NO_POSITION means the holder is no longer bound to a row. The stop flag comes only from the
     * cache and is false when no details were found.
     */
    private fun productClicked(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val product = data[position] as Product
        onProductClickCallback?.onProductClicked(product, productDetails[product.uuid]?.isUnavailable ?: false)
    }

    private fun openGroup(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val item = data[position] as ProductGroup
        load(item)
    }

    /**
     * Pops the current group, then pops the parent because load pushes it again. Example: [R, A,
     * B] becomes [R, A]. If the first pop empties the stack, the root (or no group) is loaded.
     */
    private fun leaveGroup() {
        mBreadcrumbs.pop()
        if (mBreadcrumbs.isEmpty()) {
            load(rootFolder)
        } else {
            load(mBreadcrumbs.pop())
        }
    }

    override fun getItemCount(): Int = data.size

    /**
     * notifyDataSetChanged redraws every row, including the placeholder.
     */
    fun setData(productItems: List<ProductItem?>) {
        data.replaceAll(productItems)
        notifyDataSetChanged()
    }

    /**
     * Uses the same test as getItemViewType for the expanded button and also requires the flag to
     * be set.
     */
    fun isExpandedButton(position: Int) = isTopLevelGroup && data[position] == null && chooseBeerTapEnabled

    /**
     * The holder classes map a row layout's views. imgBlock is the unavailable marker that
     * onBindViewHolder toggles.
     */
    class HolderProduct(itemView: View) : ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val imgBlock: ImageView = itemView.findViewById(R.id.blocker_img)
    }

    class HolderGroup(itemView: View) : ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val imgBlock: ImageView = itemView.findViewById(R.id.blocker_img)
    }

    class HolderProductWithPicture(itemView: View) : ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val img: ImageView = itemView.findViewById(R.id.img)
        val imgBlock: ImageView = itemView.findViewById(R.id.blocker_img)
    }

    /**
     * tvName sits with the picture, and tvNameCenter is used alone when the group has no image
     * URL.
     */
    class HolderGroupWithPicture(itemView: View) : ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvNameCenter: TextView = itemView.findViewById(R.id.tv_name_center)
        val img: ImageView = itemView.findViewById(R.id.img)
        val imgBlock: ImageView = itemView.findViewById(R.id.blocker_img)
    }

    class HolderBack(itemView: View) : ViewHolder(itemView)

    class HolderExpandedButton(itemView: View) : ViewHolder(itemView)

    companion object {
        private const val TYPE_PRODUCT = 0
        private const val TYPE_GROUP = 1
        private const val TYPE_PRODUCT_WITH_PICTURE = 2
        private const val TYPE_GROUP_WITH_PICTURE = 3
        /**
         * Negative values are used for the placeholder rows. TYPE_EXPANDED_BUTTON is public so
         * that code outside the adapter can compare against it.
         */
        private const val TYPE_BACK = -1
        const val TYPE_EXPANDED_BUTTON = -2
    }

    enum class Mode {
        NORMAL, SEARCH
    }

    /**
     * stopTerminal carries the cached isUnavailable flag of the clicked product.
     */
    interface Listener {
        fun onProductClicked(product: Product, stopTerminal: Boolean)
        fun onExpandedButtonClicked()
    }
}
