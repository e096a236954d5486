/*
 * Runs a label designer screen that swaps two fragments, an element list and a per-element editor,
 * in one container under a navigation drawer. Callers build the launch Intent with newInstance,
 * which turns both settings objects into JSON with Gson; onCreate decodes them into
 * CustomLayoutViewModel only while its isLoaded flag is unset. Drawer menu picks are passed to
 * ListPrinterElementFragment, which calls back here to edit, delete or save elements and to lock
 * navigation. Single-use menu entries are disabled once added and enabled again when the matching
 * view is deleted. On save, the layout JSON and extended-mode flag are put on the Intent as the
 * result, which callers read with getConstraintLayoutJson and getIsExtendedMode.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.custom

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.google.gson.reflect.TypeToken
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.ActivitySelfLayoutBinding
import ru.lorvabex.evotorhelpers.labelhelpers.adapters.ViewAdapter
import ru.lorvabex.evotorhelpers.labelhelpers.data.LabelFieldType
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CommonLayoutSettings
import ru.lorvabex.evotorhelpers.labelhelpers.data.rendersettings.CustomLayoutSettings
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.BarcodeView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.ImageViewWrapper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewField
import ru.lorvabex.evotorhelpers.retrofit.Serializer

class CustomLayoutActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, ViewAdapter.OnViewAdapterCallBack, ListPrinterElementFragment.OnListPrinterElementCallback, ListPrinterElementFragment.OnSaveCustomSettingsListener {
    companion object {
        private const val ARG_CUSTOM_RENDER_SETTINGS = "ARG_CUSTOM_RENDER_SETTINGS"
        private const val ARG_COMMON_RENDER_SETTINGS = "ARG_COMMON_RENDER_SETTINGS"
        private const val ARG_IS_EXTENDED_MODE = "ARG_IS_EXTENDED_MODE"
        private const val EXTRA_CONSTRAINT_LAYOUT_JSON = "EXTRA_CONSTRAINT_LAYOUT_JSON"
        private const val EXTRA_IS_EXTENDED_MODE = "EXTRA_IS_EXTENDED_MODE"

        /**
         * Settings travel as JSON strings, and onCreate decodes them with the same
         * Serializer.GSON, so both sides rely on the same field layout of the settings classes.
         */
        fun newInstance(context: Context, customRenderSettings: CustomLayoutSettings, commonRenderSettings: CommonLayoutSettings,
                        isExtendedMode: Boolean): Intent {
            val intent = Intent(context, CustomLayoutActivity::class.java)
            intent.putExtra(ARG_CUSTOM_RENDER_SETTINGS, Serializer.GSON.toJson(customRenderSettings))
            intent.putExtra(ARG_COMMON_RENDER_SETTINGS, Serializer.GSON.toJson(commonRenderSettings))
            intent.putExtra(ARG_IS_EXTENDED_MODE, isExtendedMode)
            return intent
        }

        /**
         * Reads the extra that onSaveCustomSettings writes; gives null for a null intent or when
         * no save happened.
         */
        fun getConstraintLayoutJson(intent: Intent?): String? {
            return intent?.getStringExtra(EXTRA_CONSTRAINT_LAYOUT_JSON)
        }

        /**
         * Falls back to false for a null intent or a missing extra, as when the screen was left
         * without saving.
         */
        fun getIsExtendedMode(intent: Intent?): Boolean {
            return intent?.getBooleanExtra(EXTRA_IS_EXTENDED_MODE, false) ?: false
        }
    }

    private lateinit var binding: ActivitySelfLayoutBinding
    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * Editor for the view last picked through onViewEdit; null means nothing is selected, and
     * onClick then refuses to open the settings tab.
     */
    private var viewEditFragment: ViewEditFragment? = null
    private val viewModel by viewModels<CustomLayoutViewModel>()
    /**
     * lazy keeps the first result of instance, so setFragment and all drawer callbacks in this
     * activity work on that same fragment object.
     */
    private val listPrinterElementFragment by lazy { ListPrinterElementFragment.instance }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySelfLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The isLoaded flag stops a configuration change from overwriting edited view model
        // settings with the original extras; a missing extra yields default-constructed settings.
        if (!viewModel.isLoaded) {
            viewModel.isLoaded = true
            viewModel.isExtendedMode.value = intent?.getBooleanExtra(ARG_IS_EXTENDED_MODE, false) ?: false
            viewModel.commonSettings = intent?.getStringExtra(ARG_COMMON_RENDER_SETTINGS)?.let { Serializer.GSON.fromJson(it, object : TypeToken<CommonLayoutSettings>() {}.type) } ?: CommonLayoutSettings()
            viewModel.customSettings = intent?.getStringExtra(ARG_CUSTOM_RENDER_SETTINGS)?.let { Serializer.GSON.fromJson(it, object : TypeToken<CustomLayoutSettings>() {}.type) } ?: CustomLayoutSettings()
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toggle = ActionBarDrawerToggle(this, binding.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        binding.navView.setNavigationItemSelectedListener(this)
        binding.appBarSelfLayout.contentSelfLayout.buttonLabel.setOnClickListener(this)
        binding.appBarSelfLayout.contentSelfLayout.buttonViewSettings.setOnClickListener(this)
        // Routed through onClick so the element list is shown and the label button is marked
        // selected at startup.
        binding.appBarSelfLayout.contentSelfLayout.buttonLabel.performClick()

        // The observer shows or hides the drawer groups whenever the menu checkbox changes the
        // mode.
        viewModel.isExtendedMode.observe(this) { isExtendedMode: Boolean ->
            updateView(isExtendedMode)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_self_layout, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Takes the state from the view model, so the checkmark matches the mode after the
        // activity is recreated.
        menu?.findItem(R.id.checkExtendedMode)
            ?.isChecked = viewModel.isExtendedMode.value == true
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.checkExtendedMode -> {
                // The checked state is flipped here by hand and pushed into the LiveData, whose
                // observer then updates the drawer groups.
                item.isChecked = !item.isChecked
                viewModel.isExtendedMode.value = item.isChecked
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Back order: an open drawer is closed first; on the list tab the fragment may consume back by
     * closing its position setting, and the activity finishes only if it returns false; on the
     * editor tab back returns to the list.
     */
    override fun onBackPressed() {
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        when {
            drawer.isDrawerOpen(GravityCompat.START) -> {
                drawer.closeDrawer(GravityCompat.START)
            }
            binding.appBarSelfLayout.contentSelfLayout.buttonLabel.isSelected -> {
                if (!listPrinterElementFragment.doClosePositionSetting())
                    super.onBackPressed()
            }
            else -> {
                binding.appBarSelfLayout.contentSelfLayout.buttonLabel.performClick()
                toggle.isDrawerIndicatorEnabled = true
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_text -> listPrinterElementFragment.addText()
            R.id.nav_horizontal_line -> listPrinterElementFragment.addHorizontalLine()
            R.id.nav_vertical_line -> listPrinterElementFragment.addVerticalLine()
            R.id.nav_image -> listPrinterElementFragment.addImage()
            R.id.nav_custom -> listPrinterElementFragment.addCustom()
            R.id.nav_barcode -> listPrinterElementFragment.addBarcode()
            else -> {
                // Every other id must be a data-field entry of menuItemFieldDic; an unmapped id
                // throws.
                menuItemFieldDic[item.itemId]?.let { listPrinterElementFragment.addTextViewTemplate(it) }
                    ?: throw RuntimeException("Field not found")
            }
        }

        // Everything except text, lines and custom elements may be added only once
        if (item.itemId != R.id.nav_text && item.itemId != R.id.nav_horizontal_line && item.itemId != R.id.nav_vertical_line && item.itemId != R.id.nav_custom) {
            // The item is remembered so onDeleteView can enable it again when that element is
            // removed.
            item.isEnabled = false
            menuItemsDisabled.add(item)
        }

        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)

        return true
    }

    override fun onResume() {
        super.onResume()
        updateView()
    }

    fun openDrawer() {
        binding.drawerLayout.openDrawer(GravityCompat.START)
    }

    /**
     * The activity's own launch intent is reused as the result, so it still carries the ARG extras
     * too; setResult only stores the result and does not finish the activity.
     */
    override fun onSaveCustomSettings() {
        intent.putExtra(EXTRA_CONSTRAINT_LAYOUT_JSON, viewModel.customSettings.constraintLayoutJson)
        intent.putExtra(EXTRA_IS_EXTENDED_MODE, viewModel.isExtendedMode.value ?: false)
        setResult(Activity.RESULT_OK, intent)
    }

    override fun onClick(view: View) {
        val buttonLabel = binding.appBarSelfLayout.contentSelfLayout.buttonLabel
        val buttonViewSettings = binding.appBarSelfLayout.contentSelfLayout.buttonViewSettings

        when (view) {
            buttonLabel -> {
                setFragment(listPrinterElementFragment)
                toggle.isDrawerIndicatorEnabled = true
            }
            buttonViewSettings -> {
                // With nothing selected a toast is shown and the early return skips the selection
                // update below, so the current tab stays highlighted.
                viewEditFragment?.let {
                    // The drawer indicator is hidden while editing; onBackPressed and the label
                    // branch turn it back on.
                    toggle.isDrawerIndicatorEnabled = false
                    setFragment(it)
                }
                    ?: run {
                        LogHelper.postToastMessage(this, "Выберите элемент из списка для редактирования")
                        return
                    }
            }
        }

        // Only one tab button ends up selected; onBackPressed checks buttonLabel.isSelected to
        // know which tab is showing.
        buttonLabel.isSelected = (view == buttonLabel)
        buttonViewSettings.isSelected = (view == buttonViewSettings)
    }

    override fun onViewEdit(view: View) {
        openViewInSettingsFragment(view)
    }

    /**
     * A new editor is created for each selection and bound to the view before the click, so the
     * settings branch of onClick finds it non-null.
     */
    private fun openViewInSettingsFragment(view: View) {
        viewEditFragment = ViewEditFragment.getInstance()
            .also { it.viewSettings = view }
        binding.appBarSelfLayout.contentSelfLayout.buttonViewSettings.performClick()
    }

    override fun onViewSelectedDelete() {
        binding.appBarSelfLayout.contentSelfLayout.buttonLabel.performClick()
    }

    /**
     * Locking the drawer closed and hiding the navigation bar together stop new elements from
     * being added until onNavigationActivate undoes both.
     */
    override fun onNavigationDisable() {
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        binding.appBarSelfLayout.contentSelfLayout.layoutNavigation.visibility = View.GONE
    }

    override fun onNavigationActivate() {
        binding.appBarSelfLayout.contentSelfLayout.layoutNavigation.visibility = View.VISIBLE
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * Enables the single-use entry that matches the deleted view; text fields are mapped back
     * through getMenuIdField, and a field type missing from the map throws. Clearing
     * viewEditFragment then blocks the settings tab.
     */
    override fun onDeleteView(view: View) {
        when (view) {
            is BarcodeView -> {
                enabledMenuById(R.id.nav_barcode)
            }
            is ImageViewWrapper -> {
                enabledMenuById(R.id.nav_image)
            }
            is TextViewField -> {
                enabledMenuById(getMenuIdField(view.textFieldType) ?: throw RuntimeException("field not found"))
            }
            else -> Unit
        }
        viewEditFragment = null
    }

    /**
     * Holds the menu items that onNavigationItemSelected disabled, so they can be found by id
     * later.
     */
    private val menuItemsDisabled = mutableSetOf<MenuItem>()

    /**
     * Linear scan returning the first id whose field type is equal, e.g.
     * LabelFieldType.product_base_price gives R.id.nav_price_base; null when nothing matches.
     */
    private fun getMenuIdField(textFieldType: LabelFieldType): Int? {
        for (key in menuItemFieldDic.keys) {
            if (menuItemFieldDic[key]?.equals(textFieldType) == true) {
                return key
            }
        }
        return null
    }

    /**
     * The break right after remove ends the loop before the iterator advances, so changing the set
     * inside the loop does not raise ConcurrentModificationException; only the first matching item
     * is handled.
     */
    private fun enabledMenuById(menuId: Int) {
        for (item in menuItemsDisabled) {
            if (item.itemId == menuId) {
                item.isEnabled = true
                menuItemsDisabled.remove(item)
                break
            }
        }
    }

    /**
     * Drawer ids of the data-field entries mapped to the field types handed to
     * addTextViewTemplate; getMenuIdField reads it in reverse.
     */
    private val menuItemFieldDic = mapOf(
            R.id.nav_product_name to LabelFieldType.product_name,
            R.id.nav_price to LabelFieldType.price,
            R.id.nav_price_old to LabelFieldType.price_old,
            R.id.nav_product_code to LabelFieldType.product_code,
            R.id.nav_barcode_number to LabelFieldType.barcode_number,
            R.id.nav_date to LabelFieldType.date,
            R.id.nav_description to LabelFieldType.description,
            R.id.nav_measure to LabelFieldType.measure,
            R.id.nav_total to LabelFieldType.total,
            R.id.nav_quantity to LabelFieldType.quantity,
            R.id.nav_time to LabelFieldType.time,
            R.id.nav_product_discount_absolute to LabelFieldType.product_discount_absolute,
            R.id.nav_product_discount_percent to LabelFieldType.product_discount_percent,
            R.id.nav_price_base to LabelFieldType.product_base_price)

    /**
     * The default argument reads the current LiveData value so onResume can call without
     * arguments; true shows groupOther and groupDrawings, false hides both.
     */
    private fun updateView(isExtendedMode: Boolean = viewModel.isExtendedMode.value ?: false) {
        binding.navView.menu.setGroupVisible(R.id.groupOther, isExtendedMode)
        binding.navView.menu.setGroupVisible(R.id.groupDrawings, isExtendedMode)
    }

    /**
     * Only the list fragment, through which all adding happens, leaves the drawer usable; any
     * other fragment locks it closed. commit schedules the replace rather than running it at once.
     */
    private fun setFragment(fragment: Fragment) {
        if (fragment is ListPrinterElementFragment) binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        else binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }
}
