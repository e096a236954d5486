/*
 * Edits one restaurant order and moves it through its steps: kitchen printing, bill or credit
 * receipt, payment, and sending to the terminal or to delivery. The order sits in the `order`
 * field, while OrderPositionsFragment holds the working list of positions and its change log;
 * saveOrder copies these back into the order before the provider stores it. Each step sets
 * order.nextAction, saves or writes the order, and re-enables the Next button once its
 * asynchronous part reports back. That part can be a print broadcast, an activity result or a
 * provider callback. orderLoaded recomputes editability from nextAction and is called after state
 * changes so the panels match the step. With SettingsHelper.isPlayVersion() the device chooses the
 * payment and sends the paid order on; otherwise printing goes through PrinterControllerService
 * and payment through the Evotor sell receipt.
 */
package ru.lorvabex.evotor.restaurant

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.math.BigDecimal
import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.evotor.framework.core.action.command.open_receipt_command.OpenSellReceiptCommand
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionAdd
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.navigation.NavigationApi
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.Order.NextAction
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.dialogs.ReceiptDiscountDialog
import ru.lorvabex.evotor.restaurant.events.CancelPrintDoneEvent
import ru.lorvabex.evotor.restaurant.events.CheckPrintDoneEvent
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotor.restaurant.events.PrintDoneEvent
import ru.lorvabex.evotor.restaurant.events.ServicePrintErrorEvent
import ru.lorvabex.evotor.restaurant.events.ServicePrintStartedEvent
import ru.lorvabex.evotor.restaurant.extra.ReceiptExtra
import ru.lorvabex.evotor.restaurant.fragments.ModificatorsFragment
import ru.lorvabex.evotor.restaurant.fragments.OrderActionsFragment
import ru.lorvabex.evotor.restaurant.fragments.OrderPositionsFragment
import ru.lorvabex.evotor.restaurant.fragments.PositionActionsFragment
import ru.lorvabex.evotor.restaurant.fragments.ProductsFragment
import ru.lorvabex.evotor.restaurant.helpers.ChooseBeerTapLauncher
import ru.lorvabex.evotor.restaurant.helpers.DeliveryLauncher
import ru.lorvabex.evotor.restaurant.helpers.DeliveryProcessingResult
import ru.lorvabex.evotor.restaurant.helpers.Input
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentActivity
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentDetails
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentDialog
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentReceipt
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentRequest
import ru.lorvabex.evotor.restaurant.qrpayment.SupportedPayment
import ru.lorvabex.evotor.restaurant.services.PrinterControllerService
import ru.lorvabex.evotor.restaurant.usecase.PayCreditReceiptUseCase
import ru.lorvabex.evotor.restaurant.usecase.PaybackCreditReceiptUsecase
import ru.lorvabex.evotor.restaurant.utils.DiscountDistributor
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.fullName
import ru.lorvabex.evotorhelpers.isMarked
import ru.lorvabex.evotorhelpers.toException

/**
 * Редактор заказа: список позиций слева, справа одна из панелей (каталог, действия с позицией,
 * модификаторы, действия с заказом). Шаги заказа ведёт кнопка "Далее" панели действий.
 */
class OrderEditActivity : AppCompatActivity(),
    OrderActionsFragment.OnBackClickListener,
    OrderActionsFragment.OnActionDoneListener,
    OrderActionsFragment.OnActionReprintCheckListener,
    OrderActionsFragment.OnActionMoveToDeliveryListener,
    PrintedQuantityAccessPolicy {

    companion object {
        private const val EXTRA_ORDER_UUID = "EXTRA_ORDER_UUID"
        private const val EXTRA_TABLE = "EXTRA_TABLE"
        private const val EXTRA_FISCALIZATION_ORDER = "EXTRA_FISCALIZATION_ORDER"

        /**
         * These are the values accepted by openPanel. Any other value, including ACTION_MENU,
         * shows the catalog while the order is editable and the order actions otherwise.
         */
        const val ACTION_POSITION = "ACTION_POSITION"
        const val ACTION_ORDER = "ACTION_ORDER"
        const val ACTION_MENU = "ACTION_MENU"

        private const val TAG_POSITIONS = "TAG_POSITIONS"
        private const val TAG_PRODUCTS = "TAG_PRODUCTS"
        private const val TAG_POSITION_ACTIONS = "TAG_POSITION_ACTIONS"
        private const val TAG_ORDER_ACTIONS = "TAG_ORDER_ACTIONS"
        private const val TAG_MODIFICATORS = "TAG_MODIFICATORS"
        private const val TAG_PAYMENT = "TAG_PAYMENT"
        private const val TAG_DISCOUNT = "TAG_DISCOUNT"

        /**
         * Matched in onActivityResult against the Evotor sell-payment screen started by
         * openSellReceipt.
         */
        private const val REQUEST_SELL_PAYMENT = 10

        /**
         * Открывает заказ [orderUuid] или, без него, новый заказ за столом [table].
         */
        fun start(context: Context, orderUuid: String?, table: Table?) {
            // The table travels as Gson JSON and is parsed back in onPostCreate. It is read only
            // when no order uuid is given.
            context.startActivity(
                Intent(context, OrderEditActivity::class.java)
                    .putExtra(EXTRA_ORDER_UUID, orderUuid)
                    .putExtra(EXTRA_TABLE, table?.let { ServerAPI.GSON.toJson(it) })
            )
        }

        /**
         * Повторно отправляет оплаченный на телефоне заказ на терминал для фискализации.
         */
        fun startFiscalization(context: Context, order: Order) {
            // onPostCreate checks this extra before the order uuid, so a fiscalization order
            // always wins.
            context.startActivity(
                Intent(context, OrderEditActivity::class.java)
                    .putExtra(EXTRA_FISCALIZATION_ORDER, ServerAPI.GSON.toJson(order))
            )
        }
    }

    private val provider by lazy { AbstractProvider.getInstance(this) }
    private val settingsHelper by lazy { SettingsHelper.getInstance(this) }
    /**
     * A getter, not a cached value: each access goes through the helper singleton again.
     */
    private val database get() = DatabaseHelper.getInstance(this).writableDatabase

    /**
     * requireNotNull throws when the provider has no user, so screens that use this need a
     * logged-in user.
     */
    val currentUser: User
        get() = requireNotNull(provider.getUser())
    private val userName get() = currentUser.fullName.orEmpty()

    /**
     * Null until onPostCreate or loadOrder fills it, and most handlers return early while it is
     * null. sendPayment replaces it with the paid copy.
     */
    var order: Order? = null

    /**
     * Assigned in onCreate from the fragment manager when the activity is recreated, or newly
     * created otherwise.
     */
    lateinit var orderPositionsFragment: OrderPositionsFragment
        private set
    lateinit var orderActionsFragment: OrderActionsFragment
        private set
    private lateinit var productsFragment: ProductsFragment
    private lateinit var positionActionsFragment: PositionActionsFragment

    private var progressDialog: ProgressDialog? = null

    /** Открытый чек кредита, ждущий оплаты. */
    private var pendingCreditReceiptUuid: String? = null

    /** Можно ли сейчас менять состав заказа. */
    private var editable = false

    /**
     * On success the payload is the paid order as JSON, and it replaces the current order in
     * sendPayment. Any other outcome re-enables Next so the user can pay again.
     */
    private val paymentLauncher = registerForActivityResult(PaymentActivity.Launcher()) { result ->
        val payload = result.payload
        if (result.result == RESULT_OK && payload != null) {
            val paidOrder = ServerAPI.GSON.fromJson<Order>(payload, OrderTypeToken().type)
            sendPayment(paidOrder, false)
        } else {
            EnableNextButtonAction(this).invoke()
        }
    }

    /**
     * Only a successful hand-off changes the order: nextAction becomes transferToDelivery, the
     * action is logged, and the order is saved before the activity finishes.
     */
    private val deliveryLauncher = registerForActivityResult(DeliveryLauncher()) { result ->
        val order = order ?: return@registerForActivityResult
        when (result) {
            DeliveryProcessingResult.Success -> {
                order.nextAction = NextAction.transferToDelivery
                Action(order, Action.Type.transferToDelivery, userName).writeAsync(this)
                saveOrder(null, FinishActivityAction(this))
            }
            DeliveryProcessingResult.Canceled -> EnableNextButtonAction(this).invoke()
            is DeliveryProcessingResult.Failure -> {
                LogHelper.postToastMessage(this, result.message)
                EnableNextButtonAction(this).invoke()
            }
        }
    }

    /**
     * A successful result with a null position adds nothing and leaves the panel as it is. A
     * failure is only shown as a toast.
     */
    private val chooseBeerTapLauncher = registerForActivityResult(ChooseBeerTapLauncher()) { result ->
        result.onSuccess { position ->
            position?.let {
                orderPositionsFragment.addPosition(it, it.quantity)
                onBackToEditClick()
            }
        }.onFailure { LogHelper.postToastMessage(this, it.localizedMessage ?: it.toString()) }
    }

    /**
     * The scanned product is added with both its mark and its barcode, then the default panel
     * comes back.
     */
    private val scanMarkLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) {
            val scanned = ScanMarkActivity.getResult(data)
            orderPositionsFragment.addPosition(scanned.product, scanned.mark, scanned.barcode)
            onBackToEditClick()
        } else {
            MarkScanCanceledNoop()
        }
    }

    /**
     * Ход печати из PrinterControllerService.
     */
    private val printReceiver = object : BroadcastReceiver() {
        // Every event type is tried against the same intent. Only events for the open order are
        // acted on, because the local broadcasts cover every order the service prints.
        override fun onReceive(context: Context, intent: Intent) {
            val uuid = order?.uuid ?: return
            ServicePrintStartedEvent.from(intent)?.takeIf { it.orderUuid == uuid }?.let {
                showProgressDialog(it.message)
            }
            // After kitchen printing the order is reloaded from the provider before Next is
            // enabled again, so the screen shows the stored state.
            PrintDoneEvent.from(intent)?.takeIf { it.orderUuid == uuid }?.let {
                dismissProgressDialog()
                loadOrder(uuid, EnableNextButtonAction(this@OrderEditActivity))
            }
            CheckPrintDoneEvent.from(intent)?.takeIf { it.orderUuid == uuid }?.let { event ->
                dismissProgressDialog()
                // A bill reprint leaves the step unchanged. The first bill print advances the
                // order to payment through checkPrinted.
                if (event.isReprint) {
                    EnableNextButtonAction(this@OrderEditActivity).invoke()
                } else {
                    checkPrinted()
                }
            }
            CancelPrintDoneEvent.from(intent)?.takeIf { it.orderUuid == uuid }?.let {
                dismissProgressDialog()
            }
            ServicePrintErrorEvent.from(intent)?.takeIf { it.orderUuid == uuid }?.let {
                dismissProgressDialog()
                LogHelper.postToastMessage(this@OrderEditActivity, it.message)
                EnableNextButtonAction(this@OrderEditActivity).invoke()
            }
            // External changes are ignored while the progress dialog is showing, because this
            // screen's own save or print is then in flight. They are also ignored for a new,
            // unsaved order.
            OrderChangedEvent.from(intent)?.takeIf { it.uuid == uuid && progressDialog == null }?.let {
                // заказ изменён извне (например, официантом с телефона)
                if (order?.isNew == false) loadOrder(uuid, NextClickedNoop)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_edit)
        supportActionBar?.hide()

        // Looking the fragments up by tag reuses the instances restored after recreation instead
        // of creating duplicates.
        orderPositionsFragment = fragment(TAG_POSITIONS) { OrderPositionsFragment() }
        productsFragment = fragment(TAG_PRODUCTS) { ProductsFragment() }
        positionActionsFragment = fragment(TAG_POSITION_ACTIONS) { PositionActionsFragment() }
        orderActionsFragment = fragment(TAG_ORDER_ACTIONS) { OrderActionsFragment() }
        if (savedInstanceState == null) {
            // commitNow adds the fragments synchronously, so they are attached before onPostCreate
            // and orderLoaded call into them. Only the catalog starts visible.
            supportFragmentManager.beginTransaction()
                .add(R.id.positions_container, orderPositionsFragment, TAG_POSITIONS)
                .add(R.id.panel_container, productsFragment, TAG_PRODUCTS)
                .add(R.id.panel_container, positionActionsFragment, TAG_POSITION_ACTIONS)
                .add(R.id.panel_container, orderActionsFragment, TAG_ORDER_ACTIONS)
                .hide(positionActionsFragment)
                .hide(orderActionsFragment)
                .commitNow()
        }

        supportFragmentManager.setFragmentResultListener(ProductsFragment.REQUEST_PRODUCT, this) { _, bundle ->
            if (bundle.getBoolean(ProductsFragment.KEY_CHOOSE_BEER_TAP)) {
                chooseBeerTap()
            } else {
                bundle.getString(ProductsFragment.KEY_PRODUCT)
                    ?.let { ServerAPI.GSON.fromJson<ProductItem.Product>(it, ProductTypeToken().type) }
                    ?.let { onProductSelected(it) }
            }
        }
        // A missing selection is parsed to null, and paymentSelected then returns without changing
        // anything.
        supportFragmentManager.setFragmentResultListener(PaymentDialog.REQUEST_PAYMENT, this) { _, bundle ->
            val details = bundle.getString(PaymentDialog.RESULT_SELECT_PAYMENT)
                ?.let { ServerAPI.GSON.fromJson<PaymentDetails>(it, DialogPaymentDetailsToken().type) }
            paymentSelected(details)
        }

        // Order change events share the receiver with the print events. The receiver is
        // unregistered in onDestroy.
        val filter = PrinterControllerService.getIntentFilter().apply { addAction(OrderChangedEvent.ACTION) }
        LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver, filter)
    }

    /**
     * Заказ загружается, когда у фрагментов уже есть разметка.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The order is loaded at most once per activity instance.
        if (order != null) return
        val fiscalizationOrder = intent.getStringExtra(EXTRA_FISCALIZATION_ORDER)
            ?.let { ServerAPI.GSON.fromJson<Order>(it, OrderTypeToken().type) }
        val orderUuid = intent.getStringExtra(EXTRA_ORDER_UUID)
        when {
            // A fiscalization order already carries its data. Its table is filled from the local
            // database, it is shown, and it is sent again with isRepeat set.
            fiscalizationOrder != null -> {
                fiscalizationOrder.fillTable(database)
                order = fiscalizationOrder
                orderLoaded(true)
                sendPayment(fiscalizationOrder, true)
            }
            orderUuid != null -> loadOrder(orderUuid, DialogResultNoop)
            else -> {
                val table = intent.getStringExtra(EXTRA_TABLE)
                    ?.let { ServerAPI.GSON.fromJson<Table>(it, TableTypeToken().type) }
                // Without a uuid a new order is created for the current user, at the table passed
                // in if there is one.
                order = Order(currentUser, table)
                orderLoaded(true)
            }
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver)
        dismissProgressDialog()
        super.onDestroy()
    }

    /**
     * A fragment found under the tag but of another type makes the cast return null, so a new one
     * is created.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> fragment(tag: String, create: () -> T): T =
        supportFragmentManager.findFragmentByTag(tag) as? T ?: create()

    //region загрузка и состояние

    /**
     * Загружает заказ через провайдер (локальная БД или терминал) и показывает его.
     */
    fun loadOrder(uuid: String, onLoaded: () -> Unit) {
        findViewById<View>(R.id.layoutLoading).visibility = View.VISIBLE
        // On failure the screen cannot work without the order, so it reports the error and
        // finishes. The overlay is hidden in done().
        provider.getOrder(uuid, object : AbstractProvider.Callback<Order> {
            override fun success(result: Order) {
                order = result
                orderLoaded(true)
                onLoaded()
            }

            override fun failed(error: Throwable) {
                LogHelper.postToastMessage(this@OrderEditActivity, getString(R.string.order_load_error, error.localizedMessage ?: error.toString()))
                finish()
            }

            override fun done() {
                findViewById<View>(R.id.layoutLoading).visibility = View.GONE
            }
        })
    }

    /**
     * Показывает заказ [order]; с [updatePositions] список позиций берётся из заказа заново
     * (несохранённые изменения сбрасываются).
     */
    fun orderLoaded(updatePositions: Boolean) {
        val order = order ?: return
        if (updatePositions) {
            orderPositionsFragment.setOrder(order)
        }
        // Only the steps before payment allow editing. For example, an editable order at confirm
        // can be edited, while one at payment or editDecreaseOnly cannot.
        editable = order.isEditable && order.nextAction in setOf(
            NextAction.confirm, NextAction.servicePrint, NextAction.check, NextAction.creditPrint
        )
        // The decrease-only option is passed when the step is editDecreaseOnly, even though
        // editable is then false.
        orderPositionsFragment.setEditable(
            editable,
            OrderPositionsFragment.EditableOptions(order.nextAction == NextAction.editDecreaseOnly)
        )
        orderActionsFragment.setOrder(order)
        if (orderActionsFragment.view != null) orderActionsFragment.updateView()
        // The list's menu button is rebound on every call, since the fragment view may not have
        // existed before.
        orderPositionsFragment.view?.findViewById<View>(R.id.ib_menu)?.setOnClickListener { showReceiptDiscount() }
        // This reads as !editable || (!order.isNew && updatePositions && auto-open). A locked
        // order always shows its actions; an editable saved order shows them only on a full reload
        // with auto-open enabled.
        if (!editable || !order.isNew && updatePositions && SettingsHelper.isAutoOpenActions(this)) {
            openPanel(ACTION_ORDER)
        }
    }

    /**
     * Скидка на весь заказ.
     */
    private fun showReceiptDiscount() {
        val order = order ?: return
        if (!editable) {
            LogHelper.postToastMessage(this, getString(R.string.editing_disabled), Toast.LENGTH_SHORT)
            return
        }
        // The dialog starts from the list's current document discount and total, and
        // OrderDiscountSelection handles the result.
        ReceiptDiscountDialog.newInstance(orderPositionsFragment.discountChanges().second, orderPositionsFragment.total)
            .apply { onOk = OrderDiscountSelection(this@OrderEditActivity) }
            .show(supportFragmentManager, TAG_DISCOUNT)
    }

    fun showProgressDialog(message: String) {
        // An open dialog only changes its message, so repeated print events do not stack dialogs.
        // A new one is indeterminate and cannot be cancelled.
        progressDialog?.setMessage(message) ?: run {
            @Suppress("DEPRECATION")
            progressDialog = ProgressDialog.show(this, null, message, true, false)
        }
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Printed quantities can be changed when the restriction is off, or by an admin when it is on.
     */
    override fun canEditPrintedQuantity(): Boolean =
        !settingsHelper.restrictPrintedQuantityForNonAdmin || provider.isAdminUser()

    //endregion

    //region панели

    fun openPanel(action: String) {
        // Any panel switch first removes the modificators fragment, which openModificators adds on
        // top of the hidden panels.
        val modificators = supportFragmentManager.findFragmentByTag(TAG_MODIFICATORS)
        val transaction = supportFragmentManager.beginTransaction()
        modificators?.let { transaction.remove(it) }
        val shown = when (action) {
            ACTION_POSITION -> positionActionsFragment
            ACTION_ORDER -> orderActionsFragment
            else -> if (editable) productsFragment else orderActionsFragment
        }
        listOf(productsFragment, positionActionsFragment, orderActionsFragment).forEach {
            if (it === shown) transaction.show(it) else transaction.hide(it)
        }
        // The commit allows state loss because openPanel is also reached from asynchronous
        // callbacks that can run after the state has been saved.
        transaction.commitNowAllowingStateLoss()
        if (shown === orderActionsFragment && orderActionsFragment.view != null) {
            orderActionsFragment.updateView()
        }
    }

    /**
     * Возвращает панель по умолчанию; с [clearSelection] снимает выбор позиции.
     */
    fun resetPanel(clearSelection: Boolean) {
        if (clearSelection) orderPositionsFragment.clearSelection()
        openPanel(ACTION_MENU)
    }

    /**
     * Модификаторы для выбранной позиции (группы товара берутся у провайдера).
     */
    fun openModificators() {
        // Modificators need exactly one selected position; with none or several, nothing happens.
        val productUuid = orderPositionsFragment.orderPositionsAdapter.singleSelected?.productUuid ?: return
        provider.loadParentGroups(productUuid, object : AbstractProvider.Callback<List<String>> {
            override fun success(result: List<String>) {
                val transaction = supportFragmentManager.beginTransaction()
                // All three panels are hidden rather than removed, so openPanel can show them
                // again after removing the modificators.
                listOf(productsFragment, positionActionsFragment, orderActionsFragment).forEach { transaction.hide(it) }
                transaction.add(R.id.panel_container, ModificatorsFragment.newInstance(productUuid, result.toTypedArray()), TAG_MODIFICATORS)
                    .commitAllowingStateLoss()
            }

            override fun failed(error: Throwable) {
                LogHelper.postToastMessage(this@OrderEditActivity, error.localizedMessage ?: error.toString())
            }

            override fun done() {}
        })
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        when {
            // Back from the modificators or the position actions returns to the default panel and
            // keeps the selection. Otherwise the activity handles back normally.
            supportFragmentManager.findFragmentByTag(TAG_MODIFICATORS) != null
                    || !positionActionsFragment.isHidden -> resetPanel(false)
            else -> super.onBackPressed()
        }
    }

    //endregion

    //region каталог

    private fun onProductSelected(product: ProductItem.Product) {
        if (!editable) {
            LogHelper.postToastMessage(this, getString(R.string.editing_disabled), Toast.LENGTH_SHORT)
            return
        }
        // Marked products are added only from the scan result in scanMarkLauncher. The panel is
        // reset here right away in both cases.
        if (product.type.isMarked()) {
            scanMarkLauncher.launch(ScanMarkActivity.start(this, product, null))
        } else {
            orderPositionsFragment.addPosition(product, null, null)
        }
        onBackToEditClick()
    }

    private fun chooseBeerTap() {
        try {
            chooseBeerTapLauncher.launch(Unit)
        } catch (e: Exception) {
            LogHelper.postToastMessage(this, e.localizedMessage ?: e.toString())
        }
    }

    //endregion

    //region сохранение

    /**
     * Переносит позиции и скидку из списка в заказ и сохраняет его через провайдер.
     */
    private fun saveOrder(finishActivity: Boolean?, onSuccess: () -> Unit) {
        val order = order ?: return
        order.setPositions(orderPositionsFragment.orderPositions)
        // The order's discount is overwritten only when the list reports a change, so an unchanged
        // null does not clear it.
        orderPositionsFragment.discountChanges().let { (changed, discount) ->
            if (changed) order.discount = discount
        }
        // журнал пишется после записи: у нового заказа до неё нет номера
        val changes = orderPositionsFragment.changes.also { orderPositionsFragment.clearChanges() }
        showProgressDialog(getString(R.string.order_saving))
        // onSuccess runs after the position changes have been logged.
        provider.saveOrder(order, SaveOrderCallback(finishActivity, this, { writePositionChanges(order, changes); onSuccess() }, order))
    }

    private fun writePositionChanges(order: Order, changes: List<OrderPosition>) {
        if (!SettingsHelper.isEvotorVersion()) return
        for (position in changes) {
            // The sign of the quantity picks the entry: +2 is logged as addPosition, −1 as
            // deletePosition, and 0 writes nothing.
            val type = when (position.quantity.signum()) {
                1 -> Action.Type.addPosition
                -1 -> Action.Type.deletePosition
                else -> continue
            }
            Action(order, type, userName, position.toJson()).writeAsync(this)
        }
    }

    /**
     * Записывает в журнал смену скидки на документ.
     */
    fun writeDiscountChanges(changes: Pair<Boolean, Order.Discount?>) {
        val order = order ?: return
        val (changed, discount) = changes
        if (!changed) return
        if (discount == null) {
            Action(order, Action.Type.deleteDiscount, userName).writeAsync(this)
        } else {
            // The discount is stored as its string form under "discount".
            Action(order, Action.Type.setDiscount, userName, JSONObject().put("discount", "$discount")).writeAsync(this)
        }
    }

    fun updateExternalOrderState(externalUuid: String, state: ExtOrder.State) {
        // Runs in lifecycleScope, so the update is cancelled if the activity is destroyed first.
        lifecycleScope.launch { runExternalOrderStateUpdate(externalUuid, state) }
    }

    //endregion

    //region шаги заказа

    override fun onActionDone() {
        val order = order ?: return
        // Each branch either ends by re-enabling Next or waits for a broadcast or activity result
        // that does so later.
        when (order.nextAction) {
            NextAction.confirm -> {
                // Confirming an external order moves it to kitchen printing. The step is logged
                // and saved.
                order.nextAction = NextAction.servicePrint
                Action(order, Action.Type.confirmExternalOrder, userName).writeAsync(this)
                saveOrder(false, EnableNextButtonAction(this))
            }
            // The Play build only saves at this step, and the terminal build saves and then prints
            // the changes.
            NextAction.servicePrint -> if (SettingsHelper.isPlayVersion()) {
                saveOrder(null, ServicePrintNoop)
            } else {
                saveOrder(false) { servicePrint() }
            }
            // The Play build skips printing the bill and goes straight to payment. The terminal
            // build prints the bill, and checkPrinted advances the order when the print event
            // arrives.
            NextAction.check -> if (SettingsHelper.isPlayVersion()) {
                order.nextAction = NextAction.payment
                saveOrder(false, EnableNextButtonAction(this))
            } else {
                saveOrder(false) { PrinterControllerService.printBill(this, requireNotNull(this.order), userName) }
            }
            NextAction.creditPrint -> saveOrder(false) { payCreditReceipt() }
            NextAction.editDecreaseOnly -> paybackCreditReceipt()
            NextAction.payment -> pay()
            else -> EnableNextButtonAction(this).invoke()
        }
    }

    /**
     * Кухонная печать ещё не напечатанного; без изменений заказ сразу идёт дальше.
     */
    private fun servicePrint() {
        val order = order ?: return
        val changes = orderPositionsFragment.changesNotPrinted
        // With nothing left to print the order skips ahead. With no table it goes to payment; with
        // checkBeforePayment it goes to creditPrint; otherwise it goes to the bill check.
        if (changes.isEmpty()) {
            order.nextAction = when {
                order.tableUuid == null -> NextAction.payment
                settingsHelper.checkBeforePayment -> NextAction.creditPrint
                else -> NextAction.check
            }
            // The order is written straight to the database instead of going through saveOrder, so
            // the list's change log is kept.
            order.write(database)
            orderLoaded(true)
            EnableNextButtonAction(this).invoke()
        } else {
            // Printing continues asynchronously, and PrintDoneEvent in printReceiver reloads the
            // order afterwards.
            PrinterControllerService.printChanges(this, order, changes.map { it.toPosition(this) }, userName)
        }
    }

    private fun checkPrinted() {
        val order = order ?: return
        // The order is stored with nextAction payment and then reloaded, so the screen reflects
        // the stored copy.
        order.nextAction = NextAction.payment
        order.write(database)
        Action(order, Action.Type.checkPrinted, userName).writeAsync(this)
        loadOrder(order.uuid, EnableNextButtonAction(this))
    }

    override fun onActionReprint() {
        val order = order ?: return
        // On the Play build a reprint means returning to the bill step; on the terminal the bill
        // is printed again.
        if (SettingsHelper.isPlayVersion()) {
            order.nextAction = NextAction.check
            saveOrder(false, EnableNextButtonAction(this))
        } else {
            PrinterControllerService.reprintBill(this, order, userName)
        }
    }

    private fun payCreditReceipt() {
        val order = order ?: return
        // The callback receives the receipt uuid, but the order changes only once
        // PayCreditReceiptUseCase.REQUEST_CODE returns to onActivityResult. The failure branch
        // moves to the UI thread with runOnUiThread.
        PayCreditReceiptUseCaseFactory()(this, order) { result ->
            result.onSuccess { receiptUuid ->
                pendingCreditReceiptUuid = receiptUuid
            }.onFailure {
                LogHelper.postToastMessage(this, getString(R.string.credit_receipt_error, it.localizedMessage ?: it.toString()))
                runOnUiThread { EnableNextButtonAction(this).invoke() }
            }
        }
    }

    /**
     * Итог оплаты чека кредита (PayCreditReceiptUseCase.REQUEST_CODE): заказ получает чек только
     * после оплаты, иначе остаётся на шаге чека кредита.
     */
    private fun creditReceiptPaid(paid: Boolean) {
        val order = order ?: return
        // The pending uuid is cleared before it is checked, so a second result cannot reuse it.
        val receiptUuid = pendingCreditReceiptUuid.also { pendingCreditReceiptUuid = null }
        // A cancelled payment, or no pending receipt, leaves the order at creditPrint with Next
        // enabled.
        if (!paid || receiptUuid == null) return EnableNextButtonAction(this).invoke()
        order.creditReceiptUuid = receiptUuid
        order.nextAction = NextAction.payment
        order.write(database)
        Action(order, Action.Type.creditReceiptPrint, userName, JSONObject().put("receipt_uuid", receiptUuid)).writeAsync(this)
        orderLoaded(true)
    }

    private fun paybackCreditReceipt() {
        val order = order ?: return
        // The full change log is passed (changes, not only changesNotPrinted), and the use case
        // decides whether a refund receipt is needed.
        PaybackCreditReceiptUseCaseFactory()(this, order, orderPositionsFragment.changes) { result ->
            runOnUiThread {
                when (result) {
                    is PaybackCreditReceiptUsecase.Result.Success -> {
                        Action(order, Action.Type.creditReceiptRefundPrint, userName, JSONObject().put("receipt_uuid", result.receiptUuid)).writeAsync(this)
                        order.nextAction = NextAction.payment
                        saveOrder(false, PaybackLendPositionsNoop)
                    }
                    PaybackCreditReceiptUsecase.Result.NoChanges -> {
                        order.nextAction = NextAction.payment
                        saveOrder(false, EnableNextButtonAction(this))
                    }
                    is PaybackCreditReceiptUsecase.Result.Failure -> {
                        LogHelper.postToastMessage(this, getString(R.string.credit_receipt_error, result.throwable.localizedMessage ?: result.throwable.toString()))
                        EnableNextButtonAction(this).invoke()
                    }
                }
            }
        }
    }

    /**
     * Оплата: на телефоне выбор способа (наличные или QR), на терминале чек продажи через Эвотор;
     * скидка на документ перед этим распределяется по позициям.
     */
    private fun pay() {
        val order = order ?: return
        if (SettingsHelper.isPlayVersion()) {
            order.setPositions(orderPositionsFragment.orderPositions)
            // The amount shown is the document discount applied to totalWithoutDocumentDiscount,
            // or that total itself without a discount. Next is enabled at once because the choice
            // comes back as a fragment result.
            PaymentDialog.newInstance(
                order.discount?.calculateTotalWithDiscount(order.totalWithoutDocumentDiscount) ?: order.totalWithoutDocumentDiscount,
                order.paymentDetails?.email,
                order.paymentDetails?.phone
            ).show(supportFragmentManager, TAG_PAYMENT)
            EnableNextButtonAction(this).invoke()
        } else if (order.discount != null) {
            order.setPositions(orderPositionsFragment.orderPositions)
            DiscountDistributor.distributeDiscount(order)
            order.discount = null
            showProgressDialog(getString(R.string.order_saving))
            provider.saveOrder(order, DistributeDiscountCallback(order, this) { openSellReceipt() })
        } else {
            openSellReceipt()
        }
    }

    private fun paymentSelected(details: PaymentDetails?) {
        val order = order ?: return
        val payments = details?.payments ?: return
        order.paymentDetails = details
        // With QR among the methods, the request total is the sum of all payment amounts: cash 300
        // and QR 200 fold to 500 and are sent as "500". The fresh uuid serves as both the launcher
        // input id and the request id.
        if (payments.containsKey(SupportedPayment.QRPAY)) {
            val uuid = UUID.randomUUID().toString()
            val total = payments.values.fold(BigDecimal.ZERO, BigDecimal::add)
            paymentLauncher.launch(
                PaymentActivity.Input(
                    uuid,
                    ServerAPI.GSON.toJson(PaymentRequest(uuid, PaymentReceipt(total.toPlainString()))),
                    ServerAPI.GSON.toJson(order)
                )
            )
        } else {
            // Without QR the order is considered paid right away and is sent on.
            sendPayment(order, false)
        }
    }

    /**
     * Отправляет оплаченный заказ на терминал для фискализации.
     */
    private fun sendPayment(paidOrder: Order, isRepeat: Boolean) {
        // The paid copy becomes the current order, so later events are matched against its uuid.
        paidOrder.nextAction = NextAction.sendToTerminal
        order = paidOrder
        showProgressDialog(getString(R.string.order_sending))
        provider.saveOrder(paidOrder, SendOrderPaymentCallback(isRepeat, paidOrder, this))
    }

    /**
     * Открывает чек продажи с позициями заказа и переходит к оплате в Эвотор; заказ закрывает
     * обработка закрытого чека.
     */
    private fun openSellReceipt() {
        val order = order ?: return
        val extra = ReceiptExtra(order.id, order.uuid, order.queueNumber, true, order.userUuid, order.table?.number)
        // заказ с чеком кредита оплачивается платежами по кредиту, как в FiscalizationWorker
        val positions = order.positions
            .filter { it.quantity.signum() > 0 }
            .mapIndexed { index, it -> PositionAdd(if (order.usePaymentIntent) it.toCreditPosition(this, index) else it.toPosition(this)) }
        // The process callback turns an error result into an exception so one catch handles it. On
        // success the Evotor payment screen opens with REQUEST_SELL_PAYMENT.
        OpenSellReceiptCommand(positions, extra.toSetExtra(), null).process(this) { future ->
            try {
                val result = future.result
                result.error?.let { throw it.toException() }
                startActivityForResult(NavigationApi.createIntentForSellReceiptPayment(context = applicationContext), REQUEST_SELL_PAYMENT)
            } catch (e: Exception) {
                // The failure is logged as a fiscalization error action on the order, and Next is
                // enabled again from the UI thread.
                Action(order, Action.Type.fiscalizationError, userName, JSONObject().put("error", e.localizedMessage ?: e.toString())).writeAsync(this)
                LogHelper.postToastMessage(this, e.localizedMessage ?: e.toString())
                runOnUiThread { EnableNextButtonAction(this).invoke() }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A completed sell payment hands the order to StateOrderAndCloseAction; it requires
            // the order to be set.
            REQUEST_SELL_PAYMENT -> if (resultCode == RESULT_OK) StateOrderAndCloseAction(requireNotNull(order), this)() else SellPaymentCanceledNoop()
            PayCreditReceiptUseCase.REQUEST_CODE -> creditReceiptPaid(resultCode == RESULT_OK)
            // After a refund receipt the order is reloaded so the saved step is shown; without an
            // order only the no-op runs.
            PaybackCreditReceiptUsecase.REQUEST_CODE ->
                order?.uuid?.let { loadOrder(it, CreditPaybackDoneNoop) } ?: CreditPaybackDoneNoop()
        }
    }

    override fun onActionMove() {
        val order = order ?: return
        // Positions are copied from the list first, so the delivery screen gets the current
        // contents.
        order.setPositions(orderPositionsFragment.orderPositions)
        deliveryLauncher.launch(Input(order))
    }

    /**
     * Возврат к редактированию: напечатанный или оплачиваемый заказ снова ждёт кухонной печати.
     */
    override fun onBackToEditClick() {
        val order = order ?: return
        // This reads as (payment without a credit receipt) or check or creditPrint. Once a credit
        // receipt exists, an order at payment keeps that step.
        if (order.nextAction == NextAction.payment && order.creditReceiptUuid == null
            || order.nextAction == NextAction.check || order.nextAction == NextAction.creditPrint
        ) {
            order.nextAction = NextAction.servicePrint
        }
        // false keeps the list's unsaved edits instead of reloading positions from the order.
        orderLoaded(false)
        orderActionsFragment.isNextEnabled = true
    }

    //endregion
}
