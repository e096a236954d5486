/*
 * Hosts the main screen, where a navigation drawer swaps order lists, reports and settings into
 * one container and also starts order editing, data sync, backup or a change of employee. onCreate
 * sets up the drawer toggle and then calls initVariables, which makes this activity the drawer
 * listener and shows opened orders first. onResume sets menu visibility from the employee's grants
 * and the version checks in SettingsHelper, then registers a local broadcast receiver that onPause
 * unregisters. Drawer counters are read from the database each time the drawer opens. While the
 * activity is resumed, a coroutine mirrors EvoApp.error into an error banner.
 */
package ru.lorvabex.evotor.restaurant

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.material.navigation.NavigationView

import kotlinx.coroutines.launch

import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.EmployeeRight
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotor.restaurant.events.ShowExternalOrderMenuEvent
import ru.lorvabex.evotor.restaurant.fragments.OrdersFragment
import ru.lorvabex.evotor.restaurant.fragments.ReportsFragment
import ru.lorvabex.evotor.restaurant.fragments.SettingsFragment
import ru.lorvabex.evotor.restaurant.fragments.mobile.MobileSettingsFragment
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.AuthorizationActivity
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotor.restaurant.workers.UpdateWorker
import ru.lorvabex.evotorhelpers.BackupHelper
import ru.lorvabex.evotorhelpers.UsersHelper
import ru.lorvabex.helpers.ExceptionHelper
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    DialogCallback {
    /**
     * A single instance serves all five order lists; a menu click changes only its type.
     */
    private val ordersFragment: OrdersFragment by lazy { OrdersFragment() }
    /**
     * Stays null when the layout has no drawer_layout view, and then no drawer toggle is created.
     */
    private var mDrawerLayout: DrawerLayout? = null
    private var reportsFragment: ReportsFragment? = null
    private var settingsFragment: SettingsFragment? = null
    /**
     * The three counter labels live in the action views of drawer menu items and are looked up in
     * initVariables; each is null if its item has no action view.
     */
    private var counterExternalOrders: TextView? = null
    private var counterOpenedOrders: TextView? = null
    private var counterFiscalizationOrders: TextView? = null
    /**
     * Set by the first back press and cleared 2000 ms later, so a second press within that window
     * closes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    var mDrawerToggle: ActionBarDrawerToggle? = null
    /**
     * Recomputed in onResume for the Play version only, from the current employee's mobile_payment
     * right; otherwise it keeps its last value.
     */
    var havePaymentPermission = false
    private val provider: AbstractProvider by lazy { AbstractProvider.getInstance(this) }
    private val dataBaseHelper: DatabaseHelper by lazy { DatabaseHelper.getInstance(this) }
    private val settingsHelper: SettingsHelper by lazy { SettingsHelper(this) }
    private val settingsMobileFragment: MobileSettingsFragment by lazy { MobileSettingsFragment() }

    /**
     * Activity result launchers have to be registered while the activity is being created, so both
     * launchers are initialised as fields.
     */
    @SuppressLint("InlinedApi")
    private val requestSinglePermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (!isGranted) {
                    // The result is only used to warn the user; a refused permission is not
                    // requested again here.
                    LogHelper.postAlertDialog(
                            this,
                            "Вы отключили возможность получения уведомлений от нашего приложения. \n" +
                                    "Чтобы обеспечить нормальное функционирование приложения, настоятельно рекомендуем Вам включить уведомления в настройках."
                    )
                }
            }

    /**
     * Opens the order editor for the chosen table only when the table screen returns RESULT_OK; a
     * cancelled choice does nothing.
     */
    private val tableChooseLauncher =
            registerForActivityResult(TablesShowActivity.Launcher()) { result ->
                if (result.result == Activity.RESULT_OK) {
                    OrderEditActivity.start(this, null, result.table)
                }
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Collection starts here, but it only runs while the activity is RESUMED.
        observeError()

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so earlier
        // systems and non-Evotor builds skip the request.
        if (SettingsHelper.isEvotorVersion()) {
            // Запрос разрешения на показ уведомлений
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.POST_NOTIFICATIONS
                            ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestSinglePermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        mDrawerLayout = findViewById(R.id.drawer_layout)
        if (mDrawerLayout != null) {
            // The action bar must exist for these calls, because the drawer is opened from the
            // home button.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
            // The two string resources are passed as the toggle's accessibility descriptions for
            // opening and closing the drawer.
            mDrawerToggle =
                    object :
                            ActionBarDrawerToggle(
                                    this,
                                    mDrawerLayout,
                                    R.string.ok,
                                    R.string.cancel
                            ) {
                        override fun onDrawerClosed(view: View) {
                            super.onDrawerClosed(view)
                        }

                        override fun onDrawerOpened(drawerView: View) {
                            super.onDrawerOpened(drawerView)
                            // Counters are refreshed on every opening, so they show database state
                            // as of that moment and not as of onCreate.
                            updateMenuCounters()
                        }

                        override fun onConfigurationChanged(newConfig: Configuration) {
                            super.onConfigurationChanged(newConfig)
                            mDrawerToggle!!.onConfigurationChanged(newConfig)
                        }
                    }
            mDrawerLayout!!.addDrawerListener(mDrawerToggle!!)
            // syncState matches the home indicator to the drawer's current open or closed state,
            // for example after a restore.
            mDrawerToggle!!.syncState()
        }
        // Only the first-launch flag is recorded; no other first-run work is done here.
        if (SettingsHelper.isFirstLaunch(this)) {
            SettingsHelper.setFirstLaunch(this)
        }
        // Runs after the drawer is set up, because selecting the first item ends with closeDrawer
        // on mDrawerLayout.
        initVariables()
        if (SettingsHelper.isEvotorVersion()) {
            // Automatic backup is registered only in the Evotor version, with the server URL, app
            // name, restore activity class and backup version.
            BackupHelper.initAutoBackup(applicationContext,
                    ServerAPI.BASE_URL,
                    "Restaurant",
                    MyBackupActivity::class.java.name,
                    SettingsHelper.BACKUP_VERSION
            )
        }
        // Shows the last stored exception through the fragment manager.
        ExceptionHelper.showLastException(applicationContext, supportFragmentManager)
    }

    private fun observeError()
    {
        // repeatOnLifecycle cancels collection when the activity leaves RESUMED and starts it
        // again on the next resume, so the banner only changes while the screen is visible.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                EvoApp.error.collect {
                    // A null value hides the banner; a non-null pair puts its first part in the
                    // title, and its optional second part is shown as a toast when the banner is
                    // tapped.
                    findViewById<TextView>(R.id.error_title_tv).visibility =
                        if (it != null) View.VISIBLE
                        else View.GONE
                    it?.let {
                        findViewById<TextView>(R.id.error_title_tv).text = it.first
                        it.second?.let { descriptionError ->
                            findViewById<TextView>(R.id.error_title_tv).setOnClickListener {
                                LogHelper.postToastMessage(this@MainActivity, descriptionError)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle handles the home button to open or close the drawer; other items go to the
        // default handling.
        return if (mDrawerToggle!!.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Everything below runs on each resume, so grant changes after a change of employee show
        // up without recreating the activity.
        val menuItem =
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_opened_orders)
        val menuItemSetings =
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_settings)
        val menuItemReports =
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_reports)
        // Grant names map to menu items: SETTINGS_MENU to settings, OPERATIONS_JOURNAL to reports,
        // and SERVICE_EXCHANGE to both backup and sync.
        val haveSettingsAccess = UsersHelper.hasGrant(this, "SETTINGS_MENU")
        menuItemSetings.isVisible = haveSettingsAccess
        menuItemReports.isVisible = UsersHelper.hasGrant(this, "OPERATIONS_JOURNAL")
        var haveServiceAccess = UsersHelper.hasGrant(this, "SERVICE_EXCHANGE")
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_backup).isVisible =
                haveServiceAccess
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_sync).isVisible =
                haveServiceAccess
        // Without the settings grant the opened-orders list is selected again, which replaces the
        // container on every resume.
        if (!haveSettingsAccess) {
            // изначально показываем открытые заказы
            onNavigationItemSelected(menuItem)
            menuItem.isChecked = true
        }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_closed_orders)
                .isVisible = SettingsHelper.isEvotorVersion()
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_canceled_orders)
                .isVisible = SettingsHelper.isEvotorVersion()
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_exit).isVisible =
                SettingsHelper.isPlayVersion()
        // Visible only when both the Evotor check and the loadExternalOrders setting are true; the
        // ShowExternalOrderMenuEvent broadcast can change this later.
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_external_orders)
                .isVisible =
                if (SettingsHelper.isEvotorVersion() && settingsHelper.loadExternalOrders) true
                else false
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_restaurant_settings)
                .isVisible = SettingsHelper.isPlayVersion()
        if (SettingsHelper.isPlayVersion()) {
            val employee = provider.getUser()
            // With no current user this returns from onResume early, which also skips registering
            // the broadcast receiver below.
            val employeeUuid: String = employee?.uuid ?: return
            val db = DatabaseHelper.getInstance(applicationContext).writableDatabase
            havePaymentPermission =
                    EmployeeRight.haveRight(db, employeeUuid, EmployeeRight.Right.mobile_payment)
        }
        // Registered in onResume and removed in onPause, so broadcasts are handled only while the
        // activity is in the foreground.
        val lbm = LocalBroadcastManager.getInstance(applicationContext)
        val filter = IntentFilter(ACTION_SYNC_COMPLETED)
        filter.addAction(OrderChangedEvent.ACTION)
        filter.addAction(ShowExternalOrderMenuEvent.ACTION)
        lbm.registerReceiver(eventsReciever, filter)
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(applicationContext)
                .unregisterReceiver(eventsReciever)
        super.onPause()
    }

    /**
     * Обработка событий с помощью BroadcastReciever для взаимодействия с фоновыми сервисами
     */
    private val eventsReciever: BroadcastReceiver = object : BroadcastReceiver() {
        // Sync completion re-enables the sync item that startSyncWork disabled; the
        // external-orders event sets the item's visibility, and an intent that
        // ShowExternalOrderMenuEvent cannot read hides it.
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_SYNC_COMPLETED.equals(intent.action, ignoreCase = true)) {
                // включаем пункт синхронизации на боковой панели
                val m = findViewById<NavigationView>(R.id.nav_view).menu
                m.findItem(R.id.action_sync).isEnabled = true
            } else if (intent.action == ShowExternalOrderMenuEvent.ACTION) {
                // Отобразить, есть ли внешние заказы
                val m = findViewById<NavigationView>(R.id.nav_view).menu
                m.findItem(R.id.action_external_orders).isVisible =
                        ShowExternalOrderMenuEvent.from(intent)?.isShow ?: false
            }
        }
    }

    // инициализация переменных класса
    private fun initVariables() {
        // Report and settings fragments are created once here and reused by every later menu
        // selection.
        reportsFragment = ReportsFragment()
        settingsFragment = SettingsFragment()
        // The listener must be set before the first selection so that later drawer clicks reach
        // onNavigationItemSelected.
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // изначально показываем открытые заказы
        val menuItem =
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_opened_orders)
        onNavigationItemSelected(menuItem)
        menuItem.isChecked = true
        // Each lookup finds the TextView with id counter inside a menu item's action view, which
        // updateMenuCounter later fills.
        counterFiscalizationOrders =
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_requared_fiscalization_orders).actionView?.findViewById(
                        R.id.counter
                )
        counterOpenedOrders =
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_opened_orders).actionView?.findViewById(
                        R.id.counter
                )
        counterExternalOrders =
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_external_orders).actionView?.findViewById(
                        R.id.counter
                )
    }


    /**
     * Обработка действий при нажатиях на боковую меню
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // A transaction is begun for every item, including items that only start another screen;
        // in that case an empty transaction is committed.
        val transaction = supportFragmentManager.beginTransaction()
        // Handle navigation view item clicks here.
        val id = item.itemId
        when (id) {
            R.id.action_new_order                       -> {
                // The table chooser opens only when a table arrangement exists and online mode is
                // on; otherwise a new order starts with no table.
                if (settingsHelper.tableArrangement == null || !settingsHelper.isOnlineMode) {
                    OrderEditActivity.start(this, null, null)
                } else {
                    tableChooseLauncher.launch(TablesShowActivity.Input(null))
                }
            }

            R.id.action_restaurant_settings             -> {
                title = getString(R.string.settings)
                // Both settings items use the same fragment tag, but the fragments they show
                // differ.
                transaction.replace(R.id.container, settingsMobileFragment, "settingsFragment")
            }

            R.id.action_settings                        -> {
                title = getString(R.string.settings)
                transaction.replace(R.id.container, settingsFragment!!, "settingsFragment")
            }

            R.id.action_reports                         -> {
                title = getString(R.string.reports)
                transaction.replace(R.id.container, reportsFragment!!, "reportsFragment")
            }

            R.id.action_opened_orders,
            R.id.action_closed_orders,
            R.id.action_canceled_orders,
            R.id.action_external_orders,
            R.id.action_requared_fiscalization_orders   -> {
                // All five order items show the same fragment; the list type is set in the second
                // when block below.
                transaction.replace(R.id.container, ordersFragment, "ordersFragment")
            }

            R.id.action_exit                            -> actionExit()
            R.id.action_sync                            -> actionSync()
            R.id.action_backup                          -> MyBackupActivity.start(this)
            else                                        -> {}
        }

        // анимация перехода между фрагментами
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        // Применение изменений транзакции
        transaction.commit()
        // Обновляем заголовок и тип отображаемых заказов
        when (id) {
            R.id.action_opened_orders                 -> {
                title = getString(R.string.opened_orders)
                ordersFragment.type = OrdersFragment.TYPE_OPENED
            }
            R.id.action_closed_orders                 -> {
                title = getString(R.string.closed_orders)
                ordersFragment.type = OrdersFragment.TYPE_CLOSED
            }
            R.id.action_canceled_orders               -> {
                title = getString(R.string.canceled_orders)
                ordersFragment.type = OrdersFragment.TYPE_CANCELED
            }
            R.id.action_requared_fiscalization_orders -> {
                title = getString(R.string.fiscalized_orders)
                ordersFragment.type = OrdersFragment.TYPE_FISCAL
            }
            R.id.action_external_orders               -> {
                title = getString(R.string.external_orders)
                ordersFragment.type = OrdersFragment.TYPE_EXTERNAL
            }
            else                                      -> {}
        }

        // Closes the drawer after every selection, including actions that open other activities or
        // dialogs.
        mDrawerLayout?.closeDrawer(Gravity.START)
        return true
    }

    override fun onBackPressed() {
        // An open drawer takes the first back press; with the drawer closed, two presses within
        // two seconds are needed to leave.
        if (mDrawerLayout != null && mDrawerLayout!!.isDrawerOpen(Gravity.START)) {
            mDrawerLayout!!.closeDrawer(Gravity.START)
        } else if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
        } else {
            doubleBackToExitPressedOnce = true
            LogHelper.postToastMessage(applicationContext, getString(R.string.press_again_to_exit))
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        }
    }

    /**
     * Only a positive answer in the change-employee dialog is handled: it opens authorization and
     * finishes this activity, so the old employee's screen is not left behind.
     */
    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        if (resultCode != Activity.RESULT_OK) return
        when (fragment.tag) {
            TAG_CHANGE_USER -> {
                AuthorizationActivity.start(this)
                finish()
            }
        }
    }

    /**
     * Обновление счетчиков колчества заказов в боковом меню на основании данных в БД
     */
    fun updateMenuCounters() {
        val db = dataBaseHelper.writableDatabase
        val counts = Order.getOrderCounts(db)

        // внешние
        updateMenuCounter(counterExternalOrders!!, counts[Order.NextAction.confirm] ?: 0)

        // The opened counter sums these five actions; for example, 2 orders at servicePrint and 1
        // at payment give 3.
        val openedNextActions = listOf(
            Order.NextAction.servicePrint,
            Order.NextAction.check,
            Order.NextAction.payment,
            Order.NextAction.creditPrint,
            Order.NextAction.editDecreaseOnly
        )

        // открытые
        updateMenuCounter(
            counterOpenedOrders!!, openedNextActions.sumOf { counts[it] ?: 0 }
        )

        // к фискализации
        val fiscalizationAction =
                if (SettingsHelper.isEvotorVersion()) Order.NextAction.fiscalization
                else Order.NextAction.sendToTerminal

        updateMenuCounter(
            counterFiscalizationOrders!!,
            counts[fiscalizationAction] ?: 0
        )
    }

    /**
     * A count of 0 hides the label, so empty lists show no badge.
     */
    private fun updateMenuCounter(label: TextView, count: Int) {
        label.setVisibility(if (count > 0) View.VISIBLE else View.GONE)
        label.text = count.toString()
    }

    /**
     * A second sync request while one is enqueued or running only shows a toast.
     */
    private fun actionSync() {
        val workManager = WorkManager.getInstance(this)
        if (isWorkRunning(workManager)) {
            LogHelper.postToastMessage(applicationContext, "Синхронизация уже выполняется...")

        } else {
            startSyncWork()
        }
    }

    private fun isWorkRunning(workManager: WorkManager): Boolean {
        // get() blocks the calling thread until WorkManager returns the infos for the unique work
        // name.
        val workInfos: List<WorkInfo> =
                workManager.getWorkInfosForUniqueWork(UpdateWorker.WORK_NAME).get()
        return workInfos.any {
            it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED
        }
    }

    /**
     * The sync item stays disabled until the work reaches a finished state or a sync-completed
     * broadcast arrives.
     */
    private fun startSyncWork() {
        // отключаем пункт синхронизации на боковой панели
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_sync).isEnabled = false
        LogHelper.postToastMessage(applicationContext, "Запущен процесс синхронизации...")
        val data = UpdateWorker.start(this)
        // The observer is tied to this activity's lifecycle, so updates arrive only while the
        // activity is at least started.
        data.observe(this) { info: WorkInfo? ->
            if (info == null) return@observe
            if (info.state.isFinished) {
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_sync).isEnabled = true
            }
            when (info.state) {
                WorkInfo.State.SUCCEEDED -> {
                    LogHelper.postToastMessage(applicationContext, "Обновление данных завершено")

                }
                WorkInfo.State.FAILED -> {
                    // The worker's output can carry an error text under KEY_MESSAGE; without it a
                    // generic failure toast is shown.
                    val message = info.outputData.getString("KEY_MESSAGE")
                    LogHelper.postToastMessage(
                            applicationContext,
                            message?.let { "Не удалось обновить данные:\r\n$message"
                            } ?: "Не удалось обновить данные"
                    )

                }
                WorkInfo.State.CANCELLED -> {
                    LogHelper.postToastMessage(applicationContext, "Синхронизация отменена...")

                }
                else -> {}
            }
        }
    }

    /**
     * Действие смены пользователя
     */
    private fun actionExit() {
        // The tag passed to show is how onDialogResult tells this dialog's answer apart from
        // others.
        YesNoDialogFragment
                .newInstance("Выход", "Сменить сотрудника?")
                .show(supportFragmentManager, TAG_CHANGE_USER)
    }

    companion object {
        private const val TAG_CHANGE_USER = "TAG_CHANGE_USER"
        /**
         * Used both as the receiver's filter action and as the action that re-enables the sync
         * item.
         */
        private const val ACTION_SYNC_COMPLETED = "EVENT_SYNC_COMPLETED"

        /**
         * Starts the main screen from another activity with no extras.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, MainActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
