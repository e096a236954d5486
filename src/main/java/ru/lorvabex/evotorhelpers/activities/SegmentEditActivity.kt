/*
 * Lets the user pick products, and optionally product groups, from the terminal's inventory into a
 * segment, moving down the group tree one level at a time. The starting selection comes as JSON in
 * the launch intent. It is kept in a set that the activity and its list adapter share, and it is
 * returned as JSON in the result when the user saves. Each move to another level starts a
 * background loader. The loader queries the items under the current group, hands the sorted rows
 * to the adapter and then redraws the breadcrumb path.
 */
package ru.lorvabex.evotorhelpers.activities

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import java.util.Stack

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductItem.Product
import ru.evotor.framework.inventory.ProductItem.ProductGroup
import ru.evotor.framework.inventory.ProductQuery
import ru.evotor.framework.inventory.ProductQuery.SortOrder
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.api.sanitize
import ru.lorvabex.evotorhelpers.data.SegmentItem
import ru.lorvabex.evotorhelpers.data.toJson
import ru.lorvabex.helpers.executeParallel
import ru.lorvabex.helpers.replaceAll

class SegmentEditActivity : AppCompatActivity(), AdapterView.OnItemClickListener, View.OnClickListener {
    companion object {
        private const val EXTRA_SEGMENT = "EXTRA_SEGMENT"
        private const val EXTRA_PAYLOAD = "EXTRA_PAYLOAD"
        private const val EXTRA_ALLOW_SELECT_GROUPS = "EXTRA_ALLOW_SELECT_GROUPS"

        /**
         * The optional payload string is never read here; on save it is copied unchanged into the
         * result intent, and the caller reads it back with getPayload.
         */
        @JvmStatic
        @JvmOverloads
        fun getIntent(context: Context, segmentItemList: List<SegmentItem>, allowSelectGroups: Boolean, payload: String? = null): Intent {
            val intent = Intent(context, SegmentEditActivity::class.java)
            intent.putExtra(EXTRA_SEGMENT, segmentItemList.toJson())
            intent.putExtra(EXTRA_ALLOW_SELECT_GROUPS, allowSelectGroups)
            if (payload != null) {
                intent.putExtra(EXTRA_PAYLOAD, payload)
            }
            return intent
        }

        @JvmStatic
        fun getSegment(intent: Intent): List<SegmentItem> {
            // An intent without the segment extra yields an empty list rather than an error.
            val jsonSegmentItems = intent.getStringExtra(EXTRA_SEGMENT) ?: return emptyList()
            return SegmentItem.parseJsonSegmentItems(jsonSegmentItems)
        }

        fun getPayload(intent: Intent): String? {
            return intent.getStringExtra(EXTRA_PAYLOAD)
        }
    }

    /**
     * Bottom of the stack is the first group entered and the top is the group whose contents are
     * shown; an empty stack means the top level of the catalogue.
     */
    private val mBreadcrumbs: Stack<ru.evotor.framework.inventory.ProductItem.ProductGroup> = Stack()
    /**
     * The insertion order is kept, so the saved JSON lists items in the order they were chosen.
     * Removals throughout match by uuid rather than by set equality.
     */
    private val mSegments : MutableSet<SegmentItem> = LinkedHashSet()
    /**
     * Built lazily because the activity's intent is not available while the activity object is
     * being constructed. The callback keeps the title count in step with checkbox changes.
     */
    private val mListAdapter: SegmentEditActivity.DataAdapter by lazy {
        SegmentEditActivity.DataAdapter(mSegments, mBreadcrumbs, intent.getBooleanExtra(EXTRA_ALLOW_SELECT_GROUPS, false)) {
            updateTitle()
        }
    }
    private var mOverlay: View? = null
    private var mTextViewBreadcrumbs: TextView? = null
    private var mListLoader: SegmentEditActivity.DataLoader? = null
    private var mListView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_segment_edit)

        supportActionBar!!.run {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        mOverlay = findViewById(R.id.layoutOverlay)
        mTextViewBreadcrumbs = findViewById<TextView>(R.id.textBreadcrumbs).apply {
            setOnClickListener(this@SegmentEditActivity)
        }

        mListView = findViewById<ListView>(R.id.listView).apply {
            adapter = mListAdapter
            onItemClickListener = this@SegmentEditActivity
        }

        // A single null parameter makes the loader query items whose parent uuid is null, which is
        // the top level.
        mListLoader = DataLoader()
        mListLoader!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null)

        // The selection is filled in later in the same onCreate call, before the loader's
        // onPostExecute can run on the main thread, so the first rows are drawn with it in place.
        if (intent.extras != null
            && intent.extras!!.containsKey(EXTRA_SEGMENT)
        ) {
            val rawData = intent.getStringExtra(EXTRA_SEGMENT)
            mSegments += SegmentItem.parseJsonSegmentItems(rawData)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.segment_edit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            (item.itemId == R.id.actionClear) -> {
                mSegments.clear()
                mListAdapter.notifyDataSetChanged()
            }
            (item.itemId == R.id.actionSave) -> {
                val data = Intent()
                data.putExtra(EXTRA_SEGMENT, mSegments.toJson())
                if (intent.hasExtra(EXTRA_PAYLOAD)) {
                    data.putExtra(EXTRA_PAYLOAD, intent.getStringExtra(EXTRA_PAYLOAD))
                }
                setResult(RESULT_OK, data)
                finish()
            }
            (item.itemId == android.R.id.home) -> {
                setResult(RESULT_CANCELED)
                finish()
            }
            (item.itemId == R.id.actionSelectAll) -> {
                // Only the rows of the level now shown are added. Groups are included only when
                // group selection is allowed, and they are flagged as groups.
                mSegments += mListAdapter.getSelectableItems()
                        .map { SegmentItem(it.uuid, it.name, it is ProductGroup) }
                mListAdapter.notifyDataSetChanged()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Back climbs one level and cancels only at the top. Example: with path A\B, back pops B and
     * reloads A's contents; back again pops A, leaving the stack empty, so the top level is
     * reloaded with a null parameter.
     */
    override fun onBackPressed() {
        if (mBreadcrumbs.empty()) {
            setResult(RESULT_CANCELED)
            finish()
        } else {
            mBreadcrumbs.pop()
            if (mBreadcrumbs.isEmpty()) {
                mListLoader = DataLoader()
                mListLoader!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null)
            } else {
                mListLoader = DataLoader()
                mListLoader!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mBreadcrumbs.peek())
            }
        }
    }

    /**
     * Tapping a group opens it. Tapping a product toggles it: removeAll returns true when an entry
     * with that uuid existed, and if nothing was removed the product is added as a non-group item.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val item = mListAdapter.getItem(position) as ProductItem
        if (item is ProductGroup) {
            mBreadcrumbs.push(item)
            mListLoader = DataLoader()
            mListLoader!!.executeParallel(mBreadcrumbs.peek())
        } else {
            if (!mSegments.removeAll { it.uuid == item.uuid }) {
                mSegments.add(SegmentItem(item.uuid, item.name, false))
            }
            mListAdapter.notifyDataSetChanged()
            updateTitle()
        }
    }

    fun updateTitle() {
        // The title shows how many entries are selected, counting groups and products alike.
        title = "Выбрано: ${mSegments.size}"
    }

    /**
     * Tapping the breadcrumb path behaves like Back and climbs one level.
     */
    override fun onClick(v: View) {
        if (v.getId() == R.id.textBreadcrumbs) {
            onBackPressed()
        }
    }

    /**
     * Draws one level of the catalogue as checkbox rows. It reads and edits the activity's
     * selection set and breadcrumb stack through weak references, and each lookup falls back to
     * false or does nothing when a reference is empty.
     */
    private class DataAdapter(
        segments: MutableSet<SegmentItem>,
        breadcrumbs: Stack<ProductGroup>,
        private val allowSelectGroups: Boolean,
        private val onUserAction: () -> Unit
    ) : BaseAdapter(), CompoundButton.OnCheckedChangeListener {
        private val mSegments : WeakReference<MutableSet<SegmentItem>> = WeakReference(segments)
        private val mBreadcrumbs : WeakReference<Stack<ProductGroup>> = WeakReference(breadcrumbs)
        private val mData: MutableList<ProductItem> = mutableListOf()

        /**
         * Groups count as selectable only when group selection is allowed; products always count.
         */
        fun getSelectableItems() : List<ProductItem> {
            return mData.filter {
                (allowSelectGroups || it is Product)
            }
        }

        fun setData(data: List<ProductItem>) {
            mData.replaceAll(data)
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return mData.size
        }

        override fun getItem(position: Int): Any? {
            return mData[position]
        }

        override fun getItemId(position: Int): Long {
            return 0L
        }

        companion object {
            private const val ROW_GROUP = 0
            private const val ROW_PRODUCT = 1
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        /**
         * Products and groups report different view types, so a recycled row is only handed to an
         * item of the same kind, even though both kinds inflate the same layout.
         */
        override fun getItemViewType(position: Int): Int {
            if (mData[position] is Product) {
                return ROW_PRODUCT
            } else {
                return ROW_GROUP
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            if (row == null) {
                row = LayoutInflater.from(parent.context).inflate(R.layout.row_product, parent, false)
            }

            val item = mData[position]
            try {
                val checkBox = row.findViewById<CheckBox>(R.id.checkBox)
                val textViewName = row.findViewById<TextView>(R.id.textViewName)

                // The listener is detached before the checked state is set. Otherwise, binding a
                // recycled row would fire onCheckedChanged and change the selection. The tag tells
                // the listener which item the box stands for.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.tag = item

                // a selected segment equal to a group in the current path marks every row as selected
                val belongsToSelectedGroup = mSegments.get()?.run {
                    this.any { segmentItem ->
                        (mBreadcrumbs.get()?.run {
                            this.isNotEmpty() && this.any {
                                it.uuid == segmentItem.uuid
                            }
                        } ?: false)
                    }
                } ?: false

                // Example: if group G is selected and the user is inside G\H, every row at that
                // level shows as checked whether or not it has its own entry.
                checkBox.isChecked =
                        belongsToSelectedGroup
                        || (mSegments.get()?.any { it.uuid == item.uuid } ?: false)

                // Rows under a selected group are locked. Group rows can only be toggled when
                // group selection is allowed.
                checkBox.isEnabled =
                        (allowSelectGroups || item is Product)
                                && (!belongsToSelectedGroup)

                checkBox.setOnCheckedChangeListener(this)

                textViewName.text = item.name
                if (item is Product) {
                    textViewName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                } else {
                    textViewName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group_white, 0, 0, 0)
                }
            } catch (e: Exception) {
                // A failure while filling in a row is shown to the user, and the row is still
                // returned.
                LogHelper.showException(parent.context, e)
            }

            return row!!
        }

        /**
         * Unchecking removes every entry with the item's uuid. Checking adds the item, but a group
         * is added only when group selection is allowed. The callback then refreshes the activity
         * title.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            val item = buttonView.tag as ProductItem
            if (!isChecked) {
                mSegments.get()?.removeAll { it.uuid == item.uuid }
            }
            if (isChecked) {
                if (allowSelectGroups) {
                    mSegments.get()?.add(SegmentItem(item.uuid, item.name, item is ProductGroup))
                } else {
                    if (item is Product) {
                        mSegments.get()?.add(SegmentItem(item.uuid, item.name, item is ProductGroup))
                    }
                }
            }
            onUserAction()
        }
    }

    /**
     * Runs one product query off the main thread. It hands back either the item list or the
     * exception as its single result, and onPostExecute chooses what to do by the result's type.
     */
    private inner class DataLoader : AsyncTask<Any?, Void, Any>() {
        private var query: String? = null

        override fun onPreExecute() {
            mOverlay!!.visibility = VISIBLE
        }

        /**
         * With one parameter that is null or a group, the query lists the direct children of that
         * group, or of the top level for null. With one parameter of any other kind, it matches
         * names containing that value; for example "milk" becomes the pattern %milk%. With no
         * parameter or several, nothing is filtered. Results are sorted with groups first
         * (IS_GROUP descending) and then by name ascending.
         */
        override fun doInBackground(vararg params: Any?): Any? {
            try {
                val cursor = ProductQuery().run {
                    (when {
                        (params.size == 1) -> {
                            when {
                                (params.single() == null || params.single() is ProductGroup) -> {
                                    parentUuid.equal((params.single() as? ProductGroup)?.uuid)
                                }
                                else -> {
                                    name.like("%${params.single()}%")
                                }
                            }
                        }
                        else -> {
                            noFilters()
                        }
                    }).sortOrder(
                        (SortOrder().addFieldSorter("IS_GROUP").desc() as SortOrder).name.asc()
                    )
                }.execute(applicationContext)

                // The cursor is closed by use. A null cursor becomes an exception that carries the
                // message shown to the user.
                return cursor.use {
                    it?.toList()?.run {
                        this.sanitize()
                    } ?: throw java.lang.RuntimeException("Не удалось выполнить запрос в БД терминала.")
                }
            } catch (e: Exception) {
                // The exception is returned rather than thrown, so it reaches onPostExecute on the
                // main thread and can be shown there.
                return e
            }
        }

        override fun onPostExecute(obj: Any) {
            if (obj is Exception) {
                LogHelper.showException(applicationContext, obj)
            } else {
                mListAdapter.setData(obj as List<ProductItem>)
            }

            if (query == null) {
                if (mBreadcrumbs.empty()) {
                    mTextViewBreadcrumbs!!.visibility = GONE
                } else {
                    // A Stack iterates from bottom to top, so the path A then B reads as \A\B;
                    // "\\" in the literal is one backslash.
                    val result = StringBuilder()
                    for (g in mBreadcrumbs) {
                        result.append("\\")
                        result.append(g.name)
                    }
                    mTextViewBreadcrumbs!!.text = result.toString()
                    mTextViewBreadcrumbs!!.visibility = VISIBLE
                }
            } else {
                mTextViewBreadcrumbs!!.visibility = GONE
            }

            // The overlay is hidden and the loader reference is cleared whether the query
            // succeeded or failed.
            mOverlay!!.visibility = GONE
            mListLoader = null
        }
    }
}
