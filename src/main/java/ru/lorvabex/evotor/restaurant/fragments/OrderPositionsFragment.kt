/*
 * Shows the positions of one order in a swipeable list and lets the user pick a table, edit
 * quantities, discounts and modifiers, and split selected positions into a new order. The host
 * passes in an Order through setOrder. Its positions go into OrderPositionsAdapter, which holds
 * the list and reports back through the Listener callbacks, and most screen refreshes run through
 * updateView. Edit requests arrive as local broadcasts only while the fragment is resumed, and
 * dialogs return their results through onDialogResult, keyed by fragment tag. The mode field
 * switches between normal editing and a divide flow, which saves positions, lets the user
 * multiselect, and commits the split on Continue.
 */
package ru.lorvabex.evotor.restaurant.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import java.text.NumberFormat
import kotlin.jvm.JvmStatic
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.OrderEditActivity
import ru.lorvabex.evotor.restaurant.PrintedQuantityAccessPolicy
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.TablesShowActivity
import ru.lorvabex.evotor.restaurant.adapters.OrderPositionsAdapter
import ru.lorvabex.evotor.restaurant.adapters.TablesAdapter
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.data.PositionModificator
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.dialogs.DiscountEditDialog
import ru.lorvabex.evotor.restaurant.dialogs.ModificatorEditDialog
import ru.lorvabex.evotor.restaurant.dialogs.PositionEditDialog
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.getFullName
import ru.lorvabex.evotorhelpers.isMarked
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.formatCurrencySymbol
import ru.lorvabex.helpers.isZero

class OrderPositionsFragment : Fragment(), View.OnClickListener,
	AdapterView.OnItemSelectedListener, OrderPositionsAdapter.Listener, DialogCallback,
	PrintedQuantityAccessPolicy {
	/**
	 * normal is plain editing; divide puts the adapter in multiselect and blocks adding products
	 * until the split is committed or cancelled.
	 */
	enum class Mode {
		normal,
		divide
	}

	/**
	 * allowDecrease only matters when the fragment is not editable: the adapter is then put in
	 * editable_only_decrease instead of readonly.
	 */
	class EditableOptions(
		val allowDecrease: Boolean
	)

	companion object {
		/**
		 * This constant is public so other code can send the divide request by broadcast; the
		 * other two actions are reached through actionEditQuantity and actionEditPositionDiscount.
		 */
		const val ACTION_DIVIDE_RECEIPT = "ACTION_DIVIDE_RECEIPT"
		private const val ACTION_EDIT_QUANTITY = "ACTION_EDIT_QUANTITY"
		private const val ACTION_EDIT_POSITION_DISCOUNT = "ACTION_EDIT_POSITION_DISCOUNT"
		/**
		 * These tags name the dialogs when they are shown, and onDialogResult uses them to tell
		 * which dialog returned.
		 */
		private const val TAG_MODIFICATOR_EDIT = "modificatorEdit"
		private const val TAG_DISCOUNT_EDIT = "discountEdit"

		/**
		 * Returns a bare Intent for LocalBroadcastManager; eventsReciever acts on it only while
		 * the fragment is resumed and a single position is selected.
		 */
		@JvmStatic
		fun actionEditQuantity() = Intent(ACTION_EDIT_QUANTITY)

		@JvmStatic
		fun actionEditPositionDiscount() = Intent(ACTION_EDIT_POSITION_DISCOUNT)
	}

	private var editable: Boolean = false
	private var editableOptions: EditableOptions? = null
	private var currencyFormatter: NumberFormat? = null
	private lateinit var panelBottom: View
	private var tvTotal: TextView? = null
	private var tvPositionsCount: TextView? = null
	private var ivOpenMenu: ImageView? = null

	private val tablesAdapter: TablesAdapter by lazy { TablesAdapter(requireContext()) }
	val orderPositionsAdapter: OrderPositionsAdapter by lazy {
		OrderPositionsAdapter(
			requireContext(),
			this
		)
	}
	private val provider: AbstractProvider by lazy {
		AbstractProvider.getInstance(
			requireContext()
		)
	}
	private val settingsHelper: SettingsHelper by lazy {
		SettingsHelper.getInstance(requireContext())
	}
	private var itemTouchHelper: ItemTouchHelper? = null
	private var mode: Mode = Mode.normal
	private var order: Order? = null
	/**
	 * displayedDiscount is the discount used for the shown total, and setDiscount can change it.
	 * discountInOrder keeps the value loaded by setOrder, so discountChanges can report whether
	 * the two differ.
	 */
	private var displayedDiscount: Order.Discount? = null
	/**
	 * On RESULT_OK the order's table uuid, table object and button label all follow the chosen
	 * table. A null table falls back to the fixed no-table label.
	 */
	private val tableChooseLauncher = registerForActivityResult(
		TablesShowActivity.Launcher()
	) { result ->
		if (result.result == Activity.RESULT_OK) {
			order?.tableUuid = result.table?.uuid
			order?.table = result.table
			requireView().findViewById<TextView>(R.id.table_text_btn).text =
				result.table?.toString()
					?: "Без стола"
		}
	}
	private var discountInOrder: Order.Discount? = null

	/**
	 * Throws IllegalArgumentException when the provider has no current user. commitDivide relies
	 * on this to stamp the new order.
	 */
	private fun getCurrentUser(): User {
		return requireNotNull(
			provider.getUser()
		)
	}

	/**
	 * Stores the options before delegating, so the private overload sees the new allowDecrease
	 * value when it picks the adapter mode.
	 */
	fun setEditable(editable: Boolean, editableOptions: EditableOptions? = null) {
		this.editableOptions = editableOptions
		setEditable(editable)
	}

	/**
	 * Selection is cleared based on the value held before this call. The adapter mode is then
	 * derived: not editable with allowDecrease gives editable_only_decrease, not editable
	 * otherwise gives readonly. Editable switches back to editable only from readonly or
	 * editable_only_decrease, so multiselect is kept during a divide. Example: setEditable(false,
	 * EditableOptions(true)) gives editable_only_decrease.
	 */
	private fun setEditable(value: Boolean) {
		if (!editable) {
			clearSelection()
		}
		this.editable = value
		val editableOptions = editableOptions
		if (!value && editableOptions != null && editableOptions.allowDecrease) {
			orderPositionsAdapter.mode = OrderPositionsAdapter.Mode.editable_only_decrease
		} else if (!this.editable) {
			orderPositionsAdapter.mode = OrderPositionsAdapter.Mode.readonly
		} else if (orderPositionsAdapter.mode == OrderPositionsAdapter.Mode.readonly
			|| orderPositionsAdapter.mode == OrderPositionsAdapter.Mode.editable_only_decrease
		) {
			orderPositionsAdapter.mode = OrderPositionsAdapter.Mode.editable
		}
		// setEditable may run before onViewCreated, and updateView needs the inflated view.
		if (view != null) {
			updateView()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		DeviceServiceConnector.startInitConnections(requireContext())
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_order_positions, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initVariables(view)
	}

	override fun onResume() {
		super.onResume()
		// Registered here and removed in onPause, so broadcasts sent while the fragment is paused
		// are not received.
		val intentFilter = IntentFilter(ACTION_EDIT_QUANTITY)
		intentFilter.addAction(ACTION_DIVIDE_RECEIPT)
		intentFilter.addAction(ACTION_EDIT_POSITION_DISCOUNT)
		LocalBroadcastManager.getInstance(requireContext())
			.registerReceiver(eventsReciever, intentFilter)
	}

	override fun onPause() {
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(eventsReciever)
		super.onPause()
	}

	/**
	 * Wires the views, the swipe-to-delete helper and the table picker, then calls
	 * setEditable(true) as the starting state.
	 */
	private fun initVariables(view: View) {
		currencyFormatter = NumberFormat.getCurrencyInstance()
		panelBottom = view.findViewById(R.id.bottom)
		requireView().findViewById<TextView>(R.id.tv_order_number).isSelected = true
		tvTotal = view.findViewById(ru.lorvabex.evotor.restaurant.android.R.id.tv_total)
		tvPositionsCount = view.findViewById(R.id.tv_positions_count)
		requireView().findViewById<ImageButton>(R.id.ib_back).setOnClickListener(this)
		requireView().findViewById<RecyclerView>(R.id.rv_positions).layoutManager =
			LinearLayoutManager(requireActivity())
		requireView().findViewById<RecyclerView>(R.id.rv_positions)
			.setAdapter(orderPositionsAdapter)
		ivOpenMenu = view.findViewById(R.id.iv_open_menu)
		ivOpenMenu?.setOnClickListener(this)
		// The swipe direction comes from settings, and onSwiped ignores any other direction.
		val swipeToDirection =
			if (SettingsHelper.isSwipeToRight(requireContext())) ItemTouchHelper.RIGHT
			else ItemTouchHelper.LEFT
		val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object :
			ItemTouchHelper.SimpleCallback(0, swipeToDirection) {
			override fun onMove(
				recyclerView: RecyclerView,
				viewHolder: RecyclerView.ViewHolder,
				target: RecyclerView.ViewHolder
			): Boolean {
				return false
			}

			override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
				// adapterPosition is read once and captured in the dialog callbacks, so
				// confirmation removes the row that was swiped.
				val position = viewHolder.adapterPosition
				if (direction == swipeToDirection) {
					if (SettingsHelper.isConfirmDeletionOfPositions(requireActivity())) {
						val fragment = this@OrderPositionsFragment
						fragment.run {
							AlertDialog.Builder(requireActivity())
								.setTitle(R.string.attention)
								.setMessage(R.string.delete_position)
								.setNegativeButton(R.string.cancel, null)
								.setOnDismissListener { orderPositionsAdapter.notifyItemChanged(position) }
								.setPositiveButton(R.string.delete) { _, _ -> orderPositionsAdapter.remove(position) }
								.show()
						}
					} else {
						orderPositionsAdapter.remove(position)
					}
				}
			}
		}
		itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
		itemTouchHelper!!.attachToRecyclerView(requireView().findViewById(R.id.rv_positions))
		// With a table arrangement in online mode, the table is chosen in TablesShowActivity
		// through a button. Otherwise a spinner backed by tablesAdapter is shown, loaded with no
		// preselected table.
		if (settingsHelper.tableArrangement != null && settingsHelper.isOnlineMode) {
			requireView().findViewById<Spinner>(R.id.spinner_tables).visibility = View.GONE
			requireView().findViewById<View>(R.id.table_button).visibility = View.VISIBLE
			requireView().findViewById<View>(R.id.table_button).setOnClickListener {
				tableChooseLauncher.launch(
					TablesShowActivity.Input(
						order?.table?.uuid
					)
				)
			}
		} else {
			requireView().findViewById<Spinner>(R.id.spinner_tables).visibility = View.VISIBLE
			requireView().findViewById<Spinner>(R.id.spinner_tables).onItemSelectedListener = this
			requireView().findViewById<Spinner>(R.id.spinner_tables).adapter = tablesAdapter
			tablesAdapter.load(null)
			requireView().findViewById<View>(R.id.table_button).visibility = View.GONE
		}
		requireView().findViewById<LinearLayout>(R.id.panelActions)
			.findViewById<View>(ru.lorvabex.evotor.restaurant.android.R.id.buttonCancel).setOnClickListener(this)
		requireView().findViewById<LinearLayout>(R.id.panelActions)
			.findViewById<View>(R.id.buttonContinue).setOnClickListener(this)
		setEditable(true)
	}

	val total: BigDecimal
		get() = orderPositionsAdapter.total

	/**
	 * Hands the order's positions to the adapter and records its discount as both the displayed
	 * and the original value. That way discountChanges starts out reporting no change.
	 */
	fun setOrder(order: Order) {
		orderPositionsAdapter.setPositions(order.positions)
		displayedDiscount = order.discount
		discountInOrder = order.discount
		this.order = order
		tablesAdapter.load(order.tableUuid)
		updateView()
	}

	fun setDiscount(discount: Order.Discount?) {
		displayedDiscount = discount
		updateTotalWitDiscount()
	}

	/**
	 * The first element is true when the displayed discount differs from the one loaded by
	 * setOrder, compared with !=. The second element is the discount to keep.
	 */
	fun discountChanges(): Pair<Boolean, Order.Discount?> {
		return Pair(displayedDiscount != discountInOrder, displayedDiscount)
	}

	/**
	 * Rewrites all stored positions of the order. Existing rows are deleted, then every adapter
	 * position is written with its id cleared and the order uuid set, so each is stored as a new
	 * row. Requires setOrder to have run, since order is read with !!.
	 */
	fun saveOrderPositions() {
		val database = DatabaseHelper.getInstance(requireContext()).writableDatabase
		OrderPosition.deleteByOrder(database, order!!.uuid)
		for (orderPosition in orderPositionsAdapter.getPositions()) {
			orderPosition.id = null
			orderPosition.orderUuid = order!!.uuid
			orderPosition.write(database)
		}
	}

	/**
	 * Returns early until setOrder has supplied an order, so calls from setEditable or adapter
	 * callbacks before then do nothing.
	 */
	private fun updateView() {
		if (order == null) return
		requireView().findViewById<TextView>(R.id.table_text_btn).text =
			order?.table?.toString() ?: "Без стола"
		// Only an order with an id gets its number and a spinner selection; an order without an id
		// shows the new-order title.
		if (order!!.id != null) {
			requireView().findViewById<TextView>(R.id.tv_order_number).text =
				getString(R.string.order, order!!.id)
			requireView().findViewById<Spinner>(R.id.spinner_tables)
				.setSelection(tablesAdapter.getPositionByUuid(order!!.tableUuid).coerceAtLeast(0)) // no table: the "без стола" row 0, not -1
		} else {
			requireView().findViewById<TextView>(R.id.tv_order_number).text =
				getString(R.string.new_order)
		}
		updateTotalWitDiscount()
		tvPositionsCount!!.text =
			getString(R.string.positions, orderPositionsAdapter.positionsCount)
		// Swipe-to-delete is attached only while editable; passing null detaches it.
		if (editable) {
			itemTouchHelper!!.attachToRecyclerView(requireView().findViewById(R.id.rv_positions))
		} else {
			itemTouchHelper!!.attachToRecyclerView(null)
		}
		requireView().findViewById<Spinner>(R.id.spinner_tables).isEnabled = editable
		order?.run {
			// The header is shown for external orders and for orders whose origin is
			// CUSTOMER_VOICE.
			val hasExternal = externalUuid != null
			val isCustomerVoiceOrigin = origin == Order.Origin.CUSTOMER_VOICE
			requireView().findViewById<View>(R.id.order_header).visibility =
				if (hasExternal || isCustomerVoiceOrigin) View.VISIBLE else View.GONE

			/* origin notice */
			requireView().findViewById<TextView>(R.id.tvSourceNotice).visibility =
				if (isCustomerVoiceOrigin) View.VISIBLE else View.GONE
			requireView().findViewById<TextView>(R.id.tvSourceNotice).text =
				if (isCustomerVoiceOrigin) getString(R.string.order_origin_customer_voice_notice) else null

			/* external order details */
			requireView().findViewById<TextView>(R.id.tvComment).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvComment).text = null

			requireView().findViewById<TextView>(R.id.tvEmail).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvEmail).text = null

			requireView().findViewById<TextView>(R.id.tvPhone).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvPhone).text = null
			if (hasExternal) {
				externalDetails?.let { details ->
					val comment = comment
					requireView().findViewById<TextView>(R.id.tvComment).visibility =
						if (comment.isNullOrBlank()) View.GONE else View.VISIBLE
					requireView().findViewById<TextView>(R.id.tvComment).text = comment
					val email = details.contact.email
					requireView().findViewById<TextView>(R.id.tvEmail).visibility =
						if (email?.isBlank() != false) View.GONE else View.VISIBLE
					requireView().findViewById<TextView>(R.id.tvEmail).text = email
					val phone = details.contact.phone
					requireView().findViewById<TextView>(R.id.tvPhone).visibility =
						if (phone?.isBlank() != false) View.GONE else View.VISIBLE
					requireView().findViewById<TextView>(R.id.tvPhone).text = phone
				}
			}
		}
	}

	/**
	 * The total is the adapter total minus the displayed discount, or minus zero when there is
	 * none. For example, if calculate returns 100 for a total of 1000, the label shows 1000 minus
	 * 100, that is 900.
	 */
	private fun updateTotalWitDiscount() {
		val discount = displayedDiscount?.calculate(orderPositionsAdapter.total)
		tvTotal!!.text = getString(
			R.string.total_text,
			currencyFormatter!!.format(orderPositionsAdapter.total.subtract(discount ?: BigDecimal.ZERO))
		)
		// The discount label and its layout follow order.discount, the stored discount, not
		// displayedDiscount.
		requireView().findViewById<TextView>(R.id.textDiscount).text = order?.discount?.let { discount ->
			when (discount.type) {
				Order.Discount.Type.FIXED -> "Скидка:  $discount"
				Order.Discount.Type.PERCENT -> "Скидка: $discount (${discount.calculate(total).formatCurrencySymbol()})"
			}
		}
		requireView().findViewById<View>(R.id.layoutOrderDiscount).visibility =
			if (order?.discount != null) View.VISIBLE else View.GONE
	}

	val orderPositions: List<OrderPosition>
		get() = orderPositionsAdapter.getPositions()
	/**
	 * getChanges(true) and getChanges(false) are the adapter's two change views; the first is
	 * exposed as the changes not yet printed.
	 */
	val changesNotPrinted: List<OrderPosition>
		get() = orderPositionsAdapter.getChanges(true)
	val changes: List<OrderPosition>
		get() = orderPositionsAdapter.getChanges(false)

	fun clearChanges() {
		orderPositionsAdapter.clearChanges()
	}

	private fun showOrderPositionDialog(orderPosition: OrderPosition) {
		openPanel("ACTION_POSITION")
	}

	/**
	 * Does nothing when the host activity is not an OrderEditActivity.
	 */
	private fun openPanel(actionPosition: String) {
		activity.run {
			if (this is OrderEditActivity) {
				this.openPanel(actionPosition)
			}
		}
	}

	/**
	 * Both the uuid and the table object come from the chosen row. A row that is not a Table
	 * leaves the table null.
	 */
	override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
		order?.let { order -> order.tableUuid = tablesAdapter.getItemUuid(i) }
		order?.let { order -> order.table = tablesAdapter.getItem(i) as? Table }
	}

	override fun onNothingSelected(adapterView: AdapterView<*>?) {}
	/**
	 * Ignored with no order. Rejected with a toast while dividing. A marked product must come with
	 * a mark, since requireNotNull throws otherwise.
	 */
	fun addPosition(product: ProductItem.Product, mark: String?, barcode: String?) {
		val order = order ?: return
		if (mode == Mode.divide) {
			LogHelper.postToastMessage(
				requireContext(),
				"Необходимо завершить разделение чека.",
				Toast.LENGTH_SHORT
			)
			return
		}
		if (product.type.isMarked()) {
			orderPositionsAdapter.addPosition(product, order.uuid, requireNotNull(mark), barcode)
		} else if (!product.measure.name.equals("шт", ignoreCase = true)
			&& product.measure.precision != 0 || product.price.isZero
		) {
			val position = orderPositionsAdapter.createPosition(product, order.uuid)
			orderPositionsAdapter.setSelected(position)
			editQuantity()
		} else {
			val i = orderPositionsAdapter.addPosition(product, order.uuid, null, null)
			val layoutManager = requireView().findViewById<RecyclerView>(R.id.rv_positions)
				.layoutManager
			layoutManager?.scrollToPosition(i)
		}
	}

	fun addPosition(position: Position, quantity: BigDecimal) {
		val order = order ?: return
		orderPositionsAdapter.addPosition(order.uuid, position, quantity)
	}

	/**
	 * Needs one selected position. Marked positions with a non-zero price are refused, except for
	 * kegs. The dialog's second argument is true for unmarked positions and kegs, and its third is
	 * true when printed quantity may not be edited.
	 */
	private fun editQuantity() {
		val selectedPosition = orderPositionsAdapter.singleSelected ?: return
		val keg = selectedPosition.productType === ProductType.BEER_MARKED_KEG
		if (selectedPosition.productType?.isMarked() == true && !keg
			&& !selectedPosition.productPrice.isZero
		) {
			LogHelper.postToastMessage(
				requireContext(),
				getString(R.string.msg_edit_marked_product)
			)
			return
		}
		val dialog = PositionEditDialog.newInstance(
			selectedPosition,
			selectedPosition.productType?.isMarked() != true || keg,
			!canEditPrintedQuantity()
		)
		dialog.show(
			getParentFragmentManager(),
			"PositionEditDialog"
		)
		// The listener is set after show. The saved position replaces the old one in the adapter,
		// and the host panel is reset.
		dialog.onSaveResult = PositionEditDialog.OnSaveResult { orderPosition ->
			orderPositionsAdapter.changePosition(orderPosition)
			if (activity is OrderEditActivity) {
				(activity as OrderEditActivity).resetPanel(false)
			}
		}
	}

	/**
	 * The dialog reports back through setTargetFragment, so its result arrives in onDialogResult
	 * under TAG_DISCOUNT_EDIT.
	 */
	private fun editPositionDiscount() {
		val selectedPosition = orderPositionsAdapter.singleSelected ?: return
		val dialog = DiscountEditDialog.newInstance(selectedPosition).apply {
			setTargetFragment(this@OrderPositionsFragment, 0)
		}
		dialog.show(getParentFragmentManager(),
			TAG_DISCOUNT_EDIT
		)
	}

	/**
	 * A modifier needs a single selected position whose printed quantity is zero; a null printed
	 * quantity is refused too. A non-editable modifier with a price is attached at once. Any other
	 * modifier first opens ModificatorEditDialog, whose result comes back in onDialogResult.
	 */
	fun addModificator(modificator: Modificator) {
		if (!hasSelected()) return
		val selected = orderPositionsAdapter.singleSelected
		// Modificators may only be added to positions that have not been service-printed yet
		if (selected?.quantityPrinted?.isZero != true) {
			LogHelper.postToastMessage(
				requireContext(),
				"Добавление модификаторов к позиции после сервис-печати запрещено.",
				Toast.LENGTH_SHORT
			)
			return
		}
		if (!modificator.isEditable && modificator.price != null) {
			val product = modificator.getProduct(requireContext())
			addPositionModificator(
				PositionModificator(
					modificator.uuid,
					product,
					modificator.name,
					modificator.price
				)
			)
		} else {
			val dialog = ModificatorEditDialog.newInstance(modificator)
			dialog.setTargetFragment(this, 0)
			dialog.show(getParentFragmentManager(),
				TAG_MODIFICATOR_EDIT
			)
		}
	}

	/**
	 * Mutates the selected position in place, then calls positionsChanged on the adapter.
	 */
	private fun addPositionModificator(positionModificator: PositionModificator) {
		val selected = orderPositionsAdapter.singleSelected
		selected?.addModificator(positionModificator)
		orderPositionsAdapter.positionsChanged()
	}

	fun hasSelected(): Boolean {
		return orderPositionsAdapter.singleSelected != null
	}

	fun clearSelection() {
		orderPositionsAdapter.setSelected(null)
	}

	/**
	 * Entering divide writes the order row if it is new and saves all positions before any
	 * selection is made. Normal recomputes the adapter mode from editable and editableOptions,
	 * clears the selection, reruns setEditable and swaps the action panel back for the bottom
	 * panel.
	 */
	fun setMode(mode: Mode) {
		this.mode = mode
		when (mode) {
			Mode.divide -> {
				orderPositionsAdapter.mode = OrderPositionsAdapter.Mode.multiselect
				// Positions are saved before dividing because commitDivide rereads them from the
				// database to rebuild the source order; a new order gets its row first.
				if (order!!.isNew) order!!.write(DatabaseHelper.getInstance(requireContext()).writableDatabase)
				saveOrderPositions()
				panelBottom.visibility = View.GONE
				requireView().findViewById<LinearLayout>(R.id.panelActions).visibility =
					View.VISIBLE
				LogHelper.postToastMessage(
					requireContext(),
					"Выберите позиции для переноса в другой заказ.",
					Toast.LENGTH_SHORT
				)
			}
			Mode.normal -> {
				orderPositionsAdapter.mode = (
					if (!editable && editableOptions?.allowDecrease == true) {
						OrderPositionsAdapter.Mode.editable_only_decrease
					} else if (editable) {
						OrderPositionsAdapter.Mode.editable
					} else {
						OrderPositionsAdapter.Mode.readonly
					}
				)
				orderPositionsAdapter.setSelected(null)
				setEditable(editable)
				panelBottom.visibility = View.VISIBLE
				requireView().findViewById<LinearLayout>(R.id.panelActions).visibility =
					View.GONE
			}
		}
	}

	/**
	 * Normal mode is restored even when commitDivide returns early because nothing is selected.
	 */
	private fun commitOperation() {
		when (mode) {
			Mode.divide -> {
				commitDivide()
			}
			else -> {}
		}
		setMode(Mode.normal)
	}

	/**
	 * Selected positions move into a new Order built from divideFrom and stamped with the current
	 * user. The source order is then rebuilt from its database rows minus the selection, shown
	 * again in the adapter and written. Finally the split is recorded through Action.orderDivide,
	 * and a toast shows the new order's id.
	 */
	private fun commitDivide() {
		val divideFrom = order ?: return
		if (orderPositionsAdapter.getSelected().size == 0) {
			LogHelper.postToastMessage(
				requireContext(),
				"Не выбрано ни одной позиции для переноса.",
				Toast.LENGTH_SHORT
			)
			return
		}
		val database = DatabaseHelper.getInstance(requireContext()).writableDatabase
		// getCurrentUser is called twice here and once more below; each call throws if no user is
		// available.
		val divideTo = Order(divideFrom, getCurrentUser().getFullName(), getCurrentUser().uuid)
		divideTo.setPositions(orderPositionsAdapter.getSelected())
		divideTo.write(database)
		divideFrom.setPositions(OrderPosition.selectByOrder(database, divideFrom.uuid))
		divideFrom.removePositions(orderPositionsAdapter.getSelected())
		orderPositionsAdapter.setSelected(null)
		orderPositionsAdapter.setPositions(divideFrom.positions)
		divideFrom.write(database)
		Action.orderDivide(requireContext(), divideFrom, divideTo, getCurrentUser().getFullName())
		LogHelper.postToastMessage(
			requireContext(),
			"Заказ успешно разделен. Новый заказ №" + divideTo.id,
			Toast.LENGTH_SHORT
		)
	}

	override fun onClick(v: View) {
		if (v === requireView().findViewById<View>(R.id.ib_back)) {
			requireActivity().onBackPressed()
		} else if (v === ivOpenMenu) {
			// In these states only the order panel is offered instead of the menu
			if ((order?.nextAction == Order.NextAction.payment && order?.tableUuid != null)
				|| order?.nextAction == Order.NextAction.canceled || order?.nextAction == Order.NextAction.done
				|| order?.nextAction == Order.NextAction.transferToDelivery
				|| order?.externalUuid != null && order?.nextAction != Order.NextAction.confirm
				|| order?.nextAction == Order.NextAction.editDecreaseOnly
			) {
				openPanel("ACTION_ORDER")
			} else {
				openPanel("ACTION_MENU")
			}
		} else if (ru.lorvabex.evotor.restaurant.android.R.id.buttonCancel == v.id) {
			setMode(Mode.normal)
		} else if (R.id.buttonContinue == v.id) {
			commitOperation()
		}
	}

	/**
	 * Expects setOrder to have run, because order is read with !!. Broadcasts are dropped for
	 * orders that are not editable. Divide needs no selection, but both edit actions need a single
	 * selected position.
	 */
	private val eventsReciever: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			if (!order!!.isEditable) {
				return
			}
			if (intent.action.equals(ACTION_DIVIDE_RECEIPT, ignoreCase = true)) {
				setMode(Mode.divide)
				return
			}
			if (orderPositionsAdapter.singleSelected == null) return
			if (intent.action.equals(ACTION_EDIT_QUANTITY, ignoreCase = true)) {
				editQuantity()
			} else if (intent.action.equals(ACTION_EDIT_POSITION_DISCOUNT, ignoreCase = true)) {
				editPositionDiscount()
			}
		}
	}

	/**
	 * Results other than RESULT_OK are ignored. A discount edit is written to the database at once
	 * only for an order that is already stored; a new order keeps it in the adapter.
	 */
	override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
		if (resultCode != Activity.RESULT_OK) {
			return
		}
		when (fragment.tag) {
			TAG_MODIFICATOR_EDIT -> {
				val positionModificator =
					ModificatorEditDialog.Result.fromBundle(intent.extras).positionModificator
				addPositionModificator(positionModificator)
				(activity as? OrderEditActivity)?.resetPanel(false)
			}
			TAG_DISCOUNT_EDIT -> {
				val position = DiscountEditDialog.getPosition(intent)
				orderPositionsAdapter.changePosition(position)
				if (order?.isNew == false) {
					saveOrderPositions()
				}
				(activity as? OrderEditActivity)?.resetPanel(false)
			}
		}
	}

	override fun onRecyclerViewItemClicked(item: OrderPosition) {
		showOrderPositionDialog(item)
	}

	override fun onPositionsChanged() {
		updateView()
	}

	override fun onUserEdited() {
		(requireActivity() as? OrderEditActivity)?.run {
			onBackToEditClick()
		}
	}

	/**
	 * Returns false when the host is not an OrderEditActivity, so the quantity dialog then treats
	 * printed quantity as locked.
	 */
	override fun canEditPrintedQuantity(): Boolean {
		return (activity as? OrderEditActivity)?.canEditPrintedQuantity() ?: false
	}
}
