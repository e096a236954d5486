/*
 * Loads the orders for one OrdersFragment tab and renders each one as a card showing its state
 * icon, table, number, time, comment, positions, waiter, total and queue number. load chooses the
 * source by tab. Opened orders arrive through a provider callback, while the other tabs are read
 * straight from the local database. Progress is exposed through isLoading. The listener gets the
 * resulting count and is told when a row is tapped.
 */
package ru.lorvabex.evotor.restaurant.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import java.util.Date
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.fragments.OrdersFragment
import ru.lorvabex.evotor.restaurant.helpers.DateFormatHelper
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotor.restaurant.workers.ExternalOrderWorker
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.helpers.interfaces.OnRecyclerViewItemClicked
import ru.lorvabex.helpers.replaceAll

class OrdersAdapter(
	private val context: Context,
	private val listener: Listener?
): RecyclerView.Adapter<OrdersAdapter.Holder>() {
	interface Listener: OnRecyclerViewItemClicked<Order> {
		fun updateUI(size: Int, renderState: Int)
	}

	class Holder(itemView: View): RecyclerView.ViewHolder(itemView) {
		var tvTable: TextView = itemView.findViewById(R.id.tv_table)
		var tvOrderNumber: TextView = itemView.findViewById(ru.lorvabex.evotor.restaurant.android.R.id.tv_order_number)
		var tvDateCreated: TextView = itemView.findViewById(R.id.tv_date_created)
		var tvComment: TextView = itemView.findViewById(R.id.tv_comment)
		var tvPositions: TextView = itemView.findViewById(R.id.tv_positions)
		var tvOriginBadge: TextView = itemView.findViewById(R.id.tv_origin_badge)
		var ivState: ImageView = itemView.findViewById(R.id.iv_state)
        var tvUser: TextView = itemView.findViewById(R.id.tv_user)
        var tvTotal: TextView = itemView.findViewById(ru.lorvabex.evotor.restaurant.android.R.id.tv_total)
		var tvQueue: TextView = itemView.findViewById(R.id.tv_queue_number)
    }

	companion object {
		/**
		 * This is 86,400,000 ms. It is used as the cutoff for the closed and canceled queries and
		 * for hiding old queue numbers.
		 */
		const val TIMEOUT_24HOURS = 1000L * 60L * 60L * 24L
	}

	private val provider = AbstractProvider.getInstance(context)
	private val data: MutableList<Order> = mutableListOf()
	/**
	 * Written with postValue. It is set true when load starts, and each branch sets it false when
	 * that branch finishes.
	 */
	private val _isLoading = MutableLiveData<Boolean>()
	val isLoading: LiveData<Boolean> = _isLoading

	fun load(type: Int) {
		_isLoading.postValue(true)
		val sqlite = DatabaseHelper.getInstance(context).writableDatabase

		try {
			when(type) {
				OrdersFragment.TYPE_OPENED -> {
					// For opened orders the list is replaced and redrawn inside success. The
					// loading flag is cleared only in done, not in success or failed.
					provider.selectOpenedOrders(object: AbstractProvider.Callback<List<Order>> {
						override fun success(result: List<Order>) {
							data.replaceAll(result)
							notifyDataSetChanged()
						}

                        override fun failed(error: kotlin.Throwable) {
							LogHelper.postToastMessage(context, "Не удалось загрузить список заказов: ${error.message}")
							LogHelper.showDebugException(context, error)
                        }

						override fun done() {
							_isLoading.postValue(false)
						}
					})
				}

                OrdersFragment.TYPE_CLOSED -> {
                    data.replaceAll(
						Order.selectByNextAction(sqlite, listOf(Order.NextAction.done, Order.NextAction.transferToDelivery), Date(System.currentTimeMillis() - TIMEOUT_24HOURS))
					)

					_isLoading.postValue(false)
                }

                OrdersFragment.TYPE_CANCELED -> {
                    data.replaceAll(
                        Order.selectByNextAction(sqlite, Order.NextAction.canceled, Date(System.currentTimeMillis() - TIMEOUT_24HOURS))
                    )

					_isLoading.postValue(false)
                }

				OrdersFragment.TYPE_FISCAL -> {
					// Selects by fiscalization when isEvotorVersion() is true and by
					// sendToTerminal otherwise. Neither query passes a date cutoff.
					val nextAction = when (SettingsHelper.isEvotorVersion()) {
						true -> Order.NextAction.fiscalization
						false -> Order.NextAction.sendToTerminal
					}

					data.replaceAll(Order.selectByNextAction(sqlite, nextAction))
					_isLoading.postValue(false)
				}

				OrdersFragment.TYPE_EXTERNAL -> {
					// The stored confirm-state orders are shown first. ExternalOrderWorker is then
					// started, and the list shown here does not wait for it.
					data.replaceAll(Order.selectByNextAction(sqlite, Order.NextAction.confirm))

					// Сразу проверим наличие новых и обновим в фоне
					ExternalOrderWorker.start(context, true)
					_isLoading.postValue(false)
				}
			}

			// Receives the current row count together with the tab type, which the listener calls
			// renderState.
			listener?.updateUI(data.size, type)
		} catch (e: Exception) {
			// If a query throws, the error is shown and the list keeps its previous contents.
			LogHelper.showException(context, e)
		}

		// Runs after every branch, including after the catch, so the rows always show whatever
		// data holds at that moment.
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false)
		val holder = Holder(view)

		holder.itemView.setOnClickListener {
			val position = holder.adapterPosition
			if (position != RecyclerView.NO_POSITION) {
				itemClicked(position)
			}
		}

		return holder
	}

	private fun itemClicked(position: Int) {
		val item = data[position]
		listener?.onRecyclerViewItemClicked(item)
	}

	override fun onBindViewHolder(holder: Holder, position: Int) {
		val item = data[position]

		// Any next action not listed here falls back to the wait icon.
		when(item.nextAction) {
			Order.NextAction.servicePrint -> holder.ivState.setImageResource(R.drawable.ic_service_print)
			Order.NextAction.check -> holder.ivState.setImageResource(R.drawable.ic_check)
			Order.NextAction.payment -> holder.ivState.setImageResource(R.drawable.ic_payment)
			Order.NextAction.done -> holder.ivState.setImageResource(R.drawable.ic_done)
            Order.NextAction.canceled -> holder.ivState.setImageResource(R.drawable.ic_canceled)
			Order.NextAction.transferToDelivery -> holder.ivState.setImageResource(R.drawable.ic_fast_track)
			else -> holder.ivState.setImageResource(R.drawable.ic_wait)
		}

        // The table label is chosen in order: a non-blank table name, then the table number
        // formatted into R.string.table, then the no-table string when the order has no table.
        holder.tvTable.text = (item.table?.name?.takeIf { it.isNotBlank() }
            ?: item.table?.let { context.getString(R.string.table, it.number) }
            ?: context.getString(R.string.no_table))

        holder.tvOrderNumber.text = context.getString(R.string.order, item.id)

        val isCustomerVoiceOrigin = item.origin == Order.Origin.CUSTOMER_VOICE
        holder.tvOriginBadge.isVisible = isCustomerVoiceOrigin
        // The text is cleared for other origins as well, so a recycled holder never keeps a stale
        // badge.
        holder.tvOriginBadge.text = if (isCustomerVoiceOrigin) {
            holder.tvOriginBadge.context.getString(R.string.order_origin_customer_voice_badge)
        } else {
            null
        }
		holder.tvDateCreated.text = DateFormatHelper.formatSmart(item.dateCreated)
		holder.tvComment.text = item.comment
        holder.tvPositions.text = item.positionsText
        holder.tvUser.text = context.getString(R.string.waiter_text, item.userName)
        holder.tvTotal.text = context.getString(R.string.total_text, SettingsHelper.CURRENCY_FORMAT.format(
            item.totalWithoutDocumentDiscount?.let {
                val discountValue = item.discount?.calculate(it) ?: BigDecimal.ZERO
                it.subtract(discountValue)
            }
        ))

		holder.tvQueue.text = item.queueNumber?.toString()
		// Visible only when a queue number exists and the order was created within the last 24
		// hours. Otherwise the view is hidden, although its text is still set.
		holder.tvQueue.isVisible = item.queueNumber != null && item.dateCreated.time > System.currentTimeMillis() - TIMEOUT_24HOURS
	}

	override fun getItemCount(): Int = data.size
}
