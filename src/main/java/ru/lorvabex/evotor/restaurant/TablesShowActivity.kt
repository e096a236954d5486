/*
 * Lets the user pick a table, either from a spinner or from markers drawn over a floor plan image,
 * and returns the choice to the caller. The caller launches it through Launcher with an Input that
 * carries the current table uuid. The activity passes that uuid to TablesViewModel and redraws
 * from each ui state it emits. Picking a table or "no table" finishes with RESULT_OK and the table
 * as Gson JSON, which Launcher turns back into a Table. Leaving with the back button gives
 * RESULT_CANCELED.
 */
package ru.lorvabex.evotor.restaurant

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.reflect.TypeToken
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.databinding.ActivityArrangementTablesBinding
import ru.lorvabex.evotor.restaurant.viewmodels.TableUiState
import ru.lorvabex.evotor.restaurant.viewmodels.TablesViewModel
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.fragments.ItemHolder

class TablesShowActivity : AppCompatActivity() {
    /**
     * result is RESULT_OK or RESULT_CANCELED. table is null both on cancel and when the user chose
     * no table.
     */
    class SelectTableResult(val result: Int, val table: Table?)

    class Launcher : ActivityResultContract<Input, SelectTableResult>() {
        override fun createIntent(context: Context, input: Input): Intent {
            return input.toIntent(context)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): SelectTableResult {
            return if (resultCode == RESULT_OK) {
                // On the way back, the same key holds the table's JSON instead of a uuid.
                val tableJson = intent?.getStringExtra(EXTRA_TABLE_UUID)
                val table: Table? =
                    if (tableJson != null) {
                        // For "no table", the extra is the JSON text null, which Gson parses back
                        // to a null Table.
                        ServerAPI.GSON.fromJson(tableJson, object : TypeToken<Table>() {}.type)
                    } else null
                SelectTableResult(RESULT_OK, table)
            } else {
                SelectTableResult(RESULT_CANCELED, null)
            }
        }
    }

    data class Input(val tableUuid: String?) {
        fun toIntent(context: Context): Intent {
            return Intent(context, TablesShowActivity::class.java)
                .putExtra(EXTRA_TABLE_UUID, tableUuid)
        }
    }

    companion object {
        /**
         * The same key carries the input uuid and the returned table JSON.
         */
        private const val EXTRA_TABLE_UUID = "EXTRA_TABLE"
    }

    lateinit var binding: ActivityArrangementTablesBinding

    private val tablesViewModel: TablesViewModel by viewModels()

    /**
     * Read lazily from the launching intent; null means no table is currently assigned.
     */
    internal val tableUuid: String? by lazy {
        intent.getStringExtra(EXTRA_TABLE_UUID)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityArrangementTablesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.buttonNoTable.setOnClickListener { applyResult(null) }
        binding.ibBack.setOnClickListener { finish() }

        tablesViewModel.start(tableUuid)
        val liveData = tablesViewModel.uiState
        // Every emitted state rebuilds the spinner and reloads the plan; null states are skipped.
        liveData.observe(this) { state ->
            if (state == null) return@observe

            configureSpinner(state.tables, state.selectedTableIndex)
            renderPlan(state.backgroundUrl, state.tableMarkers)
        }
    }

    private fun configureSpinner(tables: List<ItemHolder<Table?>>, selectedTableIndex: Int?) {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            tables
        )

        binding.spinnerTables.adapter = adapter
        binding.spinnerTables.adapter = adapter
        if(selectedTableIndex != null) {
            // The preselection is applied with animation off, before the listener below is
            // attached.
            binding.spinnerTables.setSelection(selectedTableIndex, false)
        }
        // Picking the entry of the current table, or an entry with no table, returns nothing. For
        // example, with tableUuid "A", picking uuid "A" gives null and the screen stays open,
        // while picking "B" calls applyResult with B. This also stops a selection event for the
        // preselected table from closing the screen.
        binding.spinnerTables.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val item = adapter.getItem(position)
                // Выбор уже текущего стола результат не возвращает
                val table = item!!.item
                    .takeUnless { table -> table?.uuid == tableUuid }
                if (table != null) {
                    applyResult(table)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun renderPlan(url: String?, tables: List<TableUiState.TableDetails>) {
        // Markers are added only after the bitmap arrives, so they are placed on a plan that is
        // already shown. If loading fails, a toast appears and no markers are drawn.
        Glide.with(this).asBitmap().load(url)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    binding.imageView.setImageBitmap(resource)
                    addTableViews(tables)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    LogHelper.postToastMessage(applicationContext, "Ошибка загрузки изображения плана")
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    private fun addTableViews(tables: List<TableUiState.TableDetails>) {
        for (tableDetails in tables) {
            // Placement values are cut to whole pixels, so a width of 80.7 becomes 80. Each marker
            // is positioned by its top and left margins inside parentImageView.
            val layoutParams = RelativeLayout.LayoutParams(
                tableDetails.placement.width.toInt(),
                tableDetails.placement.height.toInt()
            ).apply {
                topMargin = tableDetails.placement.top.toInt()
                leftMargin = tableDetails.placement.left.toInt()
            }
            val textView = TextView(this).apply {
                this.layoutParams = layoutParams
                // The marker label is the table's toString, and tapping the marker returns that
                // table.
                text = tableDetails.table.toString()
                gravity = Gravity.CENTER
                setOnClickListener { applyResult(tableDetails.table) }
            }
            binding.parentImageView.addView(textView)
        }
    }

    private fun applyResult(table: Table?) {
        val intent = Intent().apply {
            // Gson writes a null table as the JSON text null. So the "no table" button still
            // returns RESULT_OK and differs from a cancel only by the null table in
            // SelectTableResult.
            putExtra(EXTRA_TABLE_UUID, ServerAPI.GSON.toJson(table))
        }
        setResult(RESULT_OK, intent)
        finish()
    }
}
