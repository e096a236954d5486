/*
 * A RecyclerView adapter shows an order's positions, and each position row is followed by rows for
 * its modificators. The adapter keeps three things: the positions list, a flattened rows list, and
 * a log of quantity deltas that have not been saved yet. Button taps, the delete dialog and the
 * public methods all change positions, record a delta in changes, and then call positionsChanged.
 * That call rebuilds rows and notifies both the listener and the RecyclerView. getChanges folds
 * the log into one net entry per uuid. Mode limits which gestures do anything, and the listener's
 * canEditPrintedQuantity decides whether a quantity may fall below what is already printed.
 */
package ru.lorvabex.evotor.restaurant.adapters

import android.app.AlertDialog
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.math.BigDecimal

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotor.restaurant.PrintedQuantityAccessPolicy
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.data.PositionModificator
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.isMarked
import ru.lorvabex.helpers.isZero
import ru.lorvabex.helpers.replaceAll
import ru.lorvabex.helpers.formatDecimal
import ru.lorvabex.helpers.formatPrice
import ru.lorvabex.helpers.interfaces.OnRecyclerViewItemClicked

class OrderPositionsAdapter(private val context: Context, private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * readonly blocks clicks, decrease and increase with a toast. multiselect toggles selection,
	 * blocks increase, skips the delete dialog and records no delta on decrease.
	 * editable_only_decrease blocks increase, and its clicks neither select a row nor reach the
	 * listener.
	 */
	enum class Mode {
		readonly,
		editable,
		multiselect,
		editable_only_decrease
	}

	/**
	 * onPositionsChanged fires on every rebuild of rows. onUserEdited fires only after edits made
	 * through the row buttons or the delete dialog.
	 */
	interface Listener : OnRecyclerViewItemClicked<OrderPosition>, PrintedQuantityAccessPolicy {


		fun onPositionsChanged()

		fun onUserEdited()
	}


	class ModificatorHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		var textName: TextView = itemView.findViewById(R.id.textViewName)
		var textQuantity: TextView = itemView.findViewById(R.id.textViewQuantity)
		var textTotal: TextView = itemView.findViewById(R.id.textViewTotal)
	}


	class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val tvName: TextView = itemView.findViewById<TextView>(R.id.tv_name)
		val tvStatus: TextView = itemView.findViewById<TextView>(R.id.tv_status)
		val tvCount: TextView = itemView.findViewById<TextView>(R.id.tv_count)
		val tvTotal: TextView = itemView.findViewById<TextView>(ru.lorvabex.evotor.restaurant.android.R.id.tv_total)
		val indicator: View = itemView.findViewById<View>(R.id.indicator)
		val btnDecrease: ImageView = itemView.findViewById<ImageView>(R.id.iv_decrease)
		val btnIncrease: ImageView = itemView.findViewById<ImageView>(R.id.iv_increase)

	}


	/**
	 * positions holds the data; rows is its display form, rebuilt only by positionsChanged, so
	 * adapter indices point into rows, not into positions.
	 */
	private val positions = ArrayList<OrderPosition>()
	private val rows = ArrayList<Any>()

	/**
	 * Список изменений, которые ещё не сохранены. Нужен для сохранения только разницы.
	 * Важно! Может содержать несколько позиций с одним UUID, что не соответствует
	 * реальному положению вещей. Чтобы получить реальные данные, используйте метод getChanges
	 */
	private val changes = ArrayList<OrderPosition>()
	/**
	 * Filled by setPositions with each loaded position's unprinted remainder; clearChanges leaves
	 * it untouched.
	 */
	private val changesNotPrinted = ArrayList<OrderPosition>()

	var mode = Mode.editable

	/**
	 * Set of selected positions.
	 */
	private val selected = HashSet<OrderPosition>()

	/**
	 * Returns the first element of a HashSet, so with several items selected in multiselect, which
	 * one comes back is not defined.
	 */
	val singleSelected: OrderPosition?
		get() = selected.firstOrNull()

	/**
	 * Returns a copy, so callers cannot change the selection behind the adapter.
	 */
	fun getSelected(): HashSet<OrderPosition> {
		return HashSet(selected)
	}

	/**
	 * A null item clears the selection, except in multiselect, where it is ignored. editable
	 * replaces the selection with one item and multiselect toggles it; the other modes keep it as
	 * it is.
	 */
	fun setSelected(item: OrderPosition?) {
		if (item == null && mode == Mode.multiselect) return

		if (item == null) {
			selected.clear()

		} else {
			when (mode) {
				Mode.editable -> {
					selected.clear()
					selected.add(item)
				}
				Mode.multiselect -> {
					if (selected.contains(item)) selected.remove(item) else selected.add(item)
				}
				else -> {
				}
			}
		}

		positionsChanged()
	}

	fun setPositions(positions: List<OrderPosition>) {
		// Only positions whose quantity differs from quantityPrinted get an entry, with the
		// difference as its quantity; for example, quantity 3 with printed 1 gives an entry of 2.
		changesNotPrinted.replaceAll(positions.filter { it.quantity.compareTo(it.quantityPrinted) != 0 }.map { OrderPosition(it, it.quantity.subtract(it.quantityPrinted)) })
		// The loaded positions become the new baseline, so older deltas are dropped.
		changes.clear()
		this.positions.clear()
		this.positions.addAll(positions)

		positionsChanged()
	}

	val positionsCount: Int
		get() = positions.size

	private fun itemClicked(position: Int) {

		if (mode == Mode.readonly) {
			LogHelper.postToastMessage(context, context.getString(R.string.editing_disabled), Toast.LENGTH_SHORT)
			return
		}

		// filterIsInstance lets only position rows change the selection; modificator rows are
		// skipped.
		sequenceOf(rows[position]).filterIsInstance<OrderPosition>().firstOrNull()?.let { item ->
			setSelected(item)
		}

		if (mode == OrderPositionsAdapter.Mode.multiselect) return

		// Only editable mode passes the click on to the listener.
		if (mode === OrderPositionsAdapter.Mode.editable) {
			rows[position]
					.takeIf { it is OrderPosition }
					?.let { it as OrderPosition }
					?.let {
						listener.onRecyclerViewItemClicked(it)
					}
		}
	}

	private fun decrease(position: Int) {
		if (mode == Mode.readonly) {
			LogHelper.postToastMessage(context, context.getString(R.string.editing_disabled), Toast.LENGTH_SHORT)
			return
		}

		// A quantity above 1 goes down by a step; at 1 or below, the user is offered removal
		// instead.
		val item = rows.getOrNull(position) as? OrderPosition ?: return
		if (item.quantity > BigDecimal.ONE) {
			// This check guards step decreases only; the removal path does not call canEditMarked.
			if (!canEditMarked(item)) return
			handleDecreaseQuantity(item, position)
		} else {
			promptRemovePosition(item, position)
		}
	}
	private fun promptRemovePosition(item: OrderPosition, position: Int) {
		if (mode == Mode.multiselect) return

		// если оператор не может трогать напечатанные позиции —
		// диалог удаления тут бессмыслен (remove всё равно ничего не удалит), просто уведомим и откатим анимацию
		if (!listener.canEditPrintedQuantity() && item.isAlreadyPrinted()) {
			notifyPrintedLimit(item)
			notifyItemChanged(position)
			return
		}
		// The confirm button calls remove with the rows index captured when the dialog was opened.
		AlertDialog.Builder(context)
				.setTitle(R.string.attention)
				.setMessage(R.string.delete_position)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.delete) { _, _ ->
					remove(position)
					listener.onUserEdited()
					positionsChanged()
				}
				.show()
	}

	private fun handleDecreaseQuantity(item: OrderPosition, position: Int) {
		// Without permission, the step is capped at the unprinted amount. Example: quantity 2.5
		// with printed 2 gives allowed 0.5, so the quantity becomes 2; quantity 3 with printed 3
		// gives allowed 0, so a toast is shown instead.
		val decrement = if (listener.canEditPrintedQuantity()) {
			BigDecimal.ONE
		} else {
			val allowed = item.quantity.subtract(item.quantityPrinted)
			if (allowed <= BigDecimal.ZERO) {
				notifyPrintedLimit(item)
				// Rebinding the row puts its view back after the rejected tap.
				notifyItemChanged(position)
				return
			}
			allowed.min(BigDecimal.ONE)
		}

		item.quantity = item.quantity.subtract(decrement)
		// In multiselect the quantity still drops, but no delta is logged.
		if (mode !== OrderPositionsAdapter.Mode.multiselect) {
			changes.add(OrderPosition(item, decrement.negate()))
		}
		listener.onUserEdited()
		positionsChanged()
	}
	private fun notifyPrintedLimit(item: OrderPosition) {
		LogHelper.postToastMessage(
				context,
				context.getString(
						R.string.position_printed_quantity_limit,
						item.quantityPrinted.formatDecimal(item.measurePrecision)
				)
		)
	}

	private fun increase(position: Int) {
		if (mode == Mode.readonly || mode == Mode.multiselect || mode == Mode.editable_only_decrease) {
			LogHelper.postToastMessage(context, context.getString(R.string.editing_disabled), Toast.LENGTH_SHORT)
			return
		}

		// Unlike decrease, this indexes rows directly, without getOrNull.
		val item = rows[position]
		if (item !is OrderPosition) return

		if (!canEditMarked(item)) return

		item.quantity = item.quantity.add(BigDecimal.ONE)
		// Each +1 is logged as its own entry; getChanges later adds them together.
		changes.add(OrderPosition(item, BigDecimal.ONE))

		listener.onUserEdited()
		positionsChanged()
	}

	private fun canEditMarked(item: OrderPosition): Boolean {
		// Marked types are rejected except BEER_MARKED_KEG; a null productType passes.
		if (item.productType?.isMarked() == true && item.productType != ProductType.BEER_MARKED_KEG) {
			LogHelper.postToastMessage(context, context.getString(R.string.msg_edit_marked_product))
			return false
		}

		return true
	}

	fun addPosition(product: ProductItem.Product?, orderUuid: String?, mark: String?, barcode: String?): Int {
		// createPosition applies !! to product and orderUuid, so passing null for either throws.
		return addPosition(createPosition(product, orderUuid, mark, barcode))
	}

	fun addPosition(orderUuid: String, position: Position, quantity: BigDecimal) {
		addPosition(OrderPosition(orderUuid, position, quantity))
	}

	/**
	 * Добавляет позицию в список или увеличивает количество уже добавленной.
	 */
	fun addPosition(position: OrderPosition): Int {

		// A result of -1 tells the caller nothing was added.
		if (isDuplicateMark(position)) {
			LogHelper.postToastMessage(context, "Товар с такой маркой уже зарегистрирован в документе.")
			return -1
		}

		// поиск уже добавленной позиции с таким же productUuid
		val uuid = position.productUuid
		val existingIndex = findByProductUuid(uuid)
		val product = position.getProduct(context)
		// Quantities merge only when all of these hold: an unprinted match exists, the product is
		// found, its measure has zero precision, the match has no modificators, and the new item
		// is not marked. Example: an existing 2 plus 1 becomes 3, and changePosition logs +1.
		if (existingIndex >= 0 && product != null && product.measure.precision == 0 && getItem(existingIndex).modificators.isEmpty() && position.productType?.isMarked() != true) {
			val item = getItem(existingIndex)
			// The copy goes to changePosition, which replaces the entry whose uuid matches.
			val updated = OrderPosition(item, null)
			updated.quantity = item.quantity.add(position.quantity)
			changePosition(updated)
			return existingIndex
		}

		positions.add(position)
		changes.add(OrderPosition(position, null))

		positionsChanged()

		// The returned index points into positions, not rows.
		return positions.size - 1
	}
	private fun isDuplicateMark(position: OrderPosition): Boolean {
		// positionMark is used when mark is null; a position with neither mark is never a
		// duplicate.
		val mark = position.mark ?: position.positionMark ?: return false

		val positions = positions
		if (positions.isEmpty()) return false

		return positions.any { existing ->
			val existingMark = existing.mark ?: existing.positionMark
			// The uuid test keeps a position from clashing with its own mark.
			existingMark == mark && existing.uuid != position.uuid
		}
	}
	fun createPosition(product: ProductItem.Product?, orderUuid: String?, mark: String? = null, barcode: String? = null): OrderPosition {
		return OrderPosition(orderUuid!!, product!!, BigDecimal.ONE, mark, barcode)
	}

	/**
	 * The match uses exact uuid equality. If the new quantity is below the printed quantity and
	 * permission is missing, the whole update is refused. A non-zero delta is logged; for example,
	 * 5 changed to 3 logs -2. An unknown uuid falls through to addPosition.
	 */
	fun changePosition(orderPosition: OrderPosition) {
		positions.find { it.uuid == orderPosition.uuid }?.let {
			val indexOf = positions.indexOf(it)
			if (!listener.canEditPrintedQuantity() && orderPosition.quantity < it.quantityPrinted) {
				LogHelper.postToastMessage(context, "Нельзя установить количество ниже распечатанного")
				return
			}
			val q = orderPosition.quantity - it.quantity

			positions[indexOf] = orderPosition

			if (q.compareTo(BigDecimal.ZERO) != 0) {
				changes.add(OrderPosition(orderPosition, q))
			}

			positionsChanged()
		} ?: addPosition(orderPosition)
	}

	fun findByProductUuid(productUuid: String?): Int {
		// Positions whose quantity equals quantityPrinted are skipped, so fully printed positions
		// are never merged into.
		return positions.indexOfFirst { productUuid == it.productUuid && it.quantity.compareTo(it.quantityPrinted) != 0 }
	}

	/**
	 * Searches live positions first, ignoring case, then the newest matching change, so a removed
	 * position can still be found.
	 */
	private fun findByUuid(uuid: String, changes: List<OrderPosition>): OrderPosition? {
		val p = positions.firstOrNull { uuid.equals(it.uuid, ignoreCase = true) }

		if (p != null) return p

		for (i in changes.indices.reversed()) { // reversed as we (likely) want the last change from that UUID
			if (uuid.equals(changes[i].uuid, ignoreCase = true)) {
				return changes[i]
			}
		}

		return null
	}

	/**
	 * Takes a rows index, not a positions index. Removing a modificator logs no delta.
	 */
	fun remove(position: Int): Boolean {

		val t = rows[position]

		if (t == null) {
			notifyItemChanged(position)
			return false
		}

		if (t is OrderPosition) {
			if (!listener.canEditPrintedQuantity() && t.isAlreadyPrinted()) {
				notifyItemChanged(position)
				LogHelper.postToastMessage(context, "Нельзя удалить позицию: часть уже распечатана")
				return false
			}
			// The whole current quantity is logged as a negative delta.
			changes.add(OrderPosition(t, t.quantity.negate()))
			// A printed position stays in the list at zero instead of being removed; for example,
			// quantity 3 with printed 2 logs -3 and shows x0.
			if (t.isAlreadyPrinted()) {
				t.quantity = BigDecimal.ZERO
			} else {
				positions.remove(t)
			}
		} else if (t is PositionModificator) {
			val owner = t.owner
			if (owner == null) {
				notifyItemChanged(position)
				return false
			}
			// A modificator can be removed only while its owner still has an unprinted quantity.
			if (owner.quantity.compareTo(owner.quantityPrinted) == 0) {
				LogHelper.postToastMessage(context, "Удаление модификатора у сохраненной позиции запрещено.", Toast.LENGTH_SHORT)
				notifyItemChanged(position)
				return false
			}
			owner.removeModificator(t)
		}


		positionsChanged()
		return true
	}

	fun getItem(position: Int): OrderPosition {
		return positions[position]
	}

	/**
	 * Adds up totalWithoutDocumentDiscount across every position and each of its modificators.
	 */
	val total: BigDecimal
		get() {
			var total = BigDecimal.ZERO

			positions.forEach {
				total = total.add(it.totalWithoutDocumentDiscount)

				it.modificators.forEach { mod ->
					total = total.add(mod.totalWithoutDocumentDiscount)
				}
			}

			return total
		}

	/**
	 * Deltas are summed per uuid in the order each uuid first appears, and zero sums are dropped.
	 * For example, +1, +1 and -1 give +1. With includeNotPrinted, the unprinted remainders from
	 * setPositions are counted first.
	 */
	fun getChanges(includeNotPrinted: Boolean): List<OrderPosition> {
		val changes = if (includeNotPrinted) changesNotPrinted + changes else this.changes
		val result = LinkedHashMap<String, BigDecimal>()

		for (pos in changes) {
			if (result.containsKey(pos.uuid)) {
				result[pos.uuid] = result[pos.uuid]!!.add(pos.quantity)
			} else {
				result[pos.uuid] = pos.quantity
			}
		}

		return result.keys
				.asSequence()
				.filter { result[it]?.isZero == false }
				.map {
					// findByUuid cannot return null here, because every key came from the same
					// list it searches.
					OrderPosition(findByUuid(it, changes)!!, result[it])
				}
				.toList()
	}

	/**
	 * Call this after the deltas have been saved; changesNotPrinted is kept.
	 */
	fun clearChanges() {
		changes.clear()
	}

	/**
	 * Must run after any change to positions or their modificators; otherwise rows goes stale and
	 * clicks act on the wrong item.
	 */
	fun positionsChanged() {
		rows.clear()
		positions.forEach {
			rows.add(it)
			rows.addAll(it.modificators)
		}

		listener.onPositionsChanged()
		notifyDataSetChanged()
	}

	override fun getItemCount(): Int = rows.size

	override fun getItemViewType(position: Int): Int {
		return when (rows[position]) {
			is OrderPosition -> TYPE_POSITION
			is PositionModificator -> TYPE_MODIFICATOR
			else -> super.getItemViewType(position)
		}
	}


	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			TYPE_POSITION -> {
				LayoutInflater.from(parent.context).inflate(R.layout.item_position, parent, false).let { view ->
					Holder(view).also { holder ->
						view.setOnClickListener {
							// adapterPosition is NO_POSITION while a row is being removed, and
							// such taps are ignored.
							holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position ->
								itemClicked(position)
							}
						}
						holder.btnDecrease.setOnClickListener { holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position -> decrease(position) } }
						holder.btnIncrease.setOnClickListener { holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position -> increase(position) } }
					}
				}
			}
			TYPE_MODIFICATOR -> {
				LayoutInflater.from(parent.context).inflate(R.layout.item_modificator, parent, false).let { ModificatorHolder(it) }
			}
			else -> throw NotImplementedError()
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

		when (val t = rows[position]) {
			is OrderPosition -> {
				val h = holder as Holder
				h.tvName.text = t.productName
				// The status text shows when nothing is printed yet, and the indicator hides once
				// the position is fully printed.
				h.tvStatus.visibility = if (!t.isAlreadyPrinted()) View.VISIBLE else View.GONE
				h.indicator.visibility = if (t.isFullyPrinted()) View.GONE else View.VISIBLE

				h.tvCount.text = "x" + t.quantity.formatDecimal(t.measurePrecision)

				// Longer counts get a smaller font: "x12.5" has 5 characters and gets 12dp, while
				// "x3" gets 17dp.
				if (h.tvCount.text.toString().length > 4) {
					h.tvCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
				} else {
					h.tvCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
				}

				h.tvTotal.text = t.totalWithoutDocumentDiscount.formatPrice()
				// A non-zero discount colours the total green.
				if (t.discount.compareTo(BigDecimal.ZERO) != 0) {
					h.tvTotal.setTextColor(ContextCompat.getColor(context, R.color.colorGreen700))
				} else {
					h.tvTotal.setTextColor(ContextCompat.getColor(context, R.color.colorBrown700))
				}

				h.itemView.isSelected = selected.contains(t)
			}
			is PositionModificator -> {
				val h = holder as ModificatorHolder
				h.textName.text = t.name
				h.textQuantity.text = "x " + t.quantity
				h.textTotal.text = t.totalWithoutDocumentDiscount.formatPrice()

				// A modificator row is highlighted together with its owner.
				h.itemView.isSelected = selected.contains(t.owner)
			}
		}
	}

	/**
	 * Returns the live list rather than a copy, unlike getSelected.
	 */
	fun getPositions(): List<OrderPosition> {
		return positions
	}

	companion object {
		private const val TYPE_POSITION = 0
		private const val TYPE_MODIFICATOR = 1
	}

}
