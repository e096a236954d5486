/*
 * Shows restaurant orders filtered by a status type and reloads them when the fragment starts, on
 * swipe, on each OrderChangedEvent broadcast and when `type` changes. OrdersAdapter does the
 * loading and reports back in two ways: it calls `updateUI` with the item count and type, and its
 * `isLoading` LiveData drives the refresh spinner. Tapping an order takes one of three paths:
 * fiscalize it through PayWithSellApiUsecase, resend it for fiscalization, or open the editor. A
 * warning banner can be dismissed through a yes/no dialog, and that choice is saved in settings
 * through `onDialogResult`. The broadcast receiver is registered only from onResume to onPause, so
 * changes broadcast while paused do not trigger a reload.
 */
package ru.lorvabex.evotor.restaurant.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import ru.evotor.framework.users.User
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotor.restaurant.MainActivity
import ru.lorvabex.evotor.restaurant.OrderEditActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.adapters.OrdersAdapter
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotor.restaurant.helpers.SellApiHelper
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.usecase.PayWithSellApiUsecase
import ru.lorvabex.evotorhelpers.getFullName
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

class OrdersFragment :
    Fragment(),
    View.OnClickListener,
    OrdersAdapter.Listener,
    DialogCallback {
    private var fabNewOrder: FloatingActionButton? = null
    /**
     * Lazy because `requireContext` only works once the fragment is attached. The adapter takes
     * this fragment as its Listener, so its `updateUI` and item-click callbacks land here.
     */
    private val ordersAdapter: OrdersAdapter by lazy { OrdersAdapter(requireContext(), this) }

    private val payWithSellApiUsecase: PayWithSellApiUsecase by lazy {
        PayWithSellApiUsecase(SellApiHelper(requireContext()))
    }

    private val settingsHelper by lazy {
        SettingsHelper.getInstance(requireContext())
    }

    // Falls back to the first known user when nobody is logged in
    private fun getUser(): User {
        // Throws IllegalArgumentException if there is no authenticated user and the user list is
        // null, and `first()` throws NoSuchElementException if the list is empty.
        return requireNotNull(
            UserApi.getAuthenticatedUser(requireContext())
                ?: UserApi.getAllUsers(requireContext())?.first()
        )
    }

    /**
     * Reloads only for OrderChangedEvent.ACTION and ignores any other action delivered to it.
     */
    private val eventsReciever = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == OrderChangedEvent.ACTION) {
                loadData()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_orders, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initVariables(view)

        view.findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).setOnRefreshListener { loadData() }
        // Observed with viewLifecycleOwner so the observer stops with the view. Null values are
        // skipped and leave the spinner as it was.
        ordersAdapter.isLoading.observe(viewLifecycleOwner, Observer {
            val layout = requireView().findViewById<SwipeRefreshLayout>(R.id.layoutRefresh)
            if (it != null) {
                layout.isRefreshing = it
            }
        })
    }

    private fun initVariables(view: View) {
        fabNewOrder = view.findViewById(R.id.fab_add)
        fabNewOrder?.setOnClickListener(this)

        view.findViewById<RecyclerView>(R.id.rv_orders).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = ordersAdapter
            addItemDecoration(
                DividerItemDecoration(
                    activity,
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        view.findViewById<LinearLayout>(R.id.banner).apply {
            // The banner is visible only when all three are false: this is not the Play version,
            // check-before-payment is off and the warning has not been dismissed.
            visibility = if (!SettingsHelper.isPlayVersion() && !settingsHelper.checkBeforePayment && !settingsHelper.disableWarningCheckBeforePayment) {
                View.VISIBLE
            } else {
                View.GONE
            }
            setOnClickListener {
                val dialog = YesNoDialogFragment.newInstance(
                    "Внимание",
                    "Скрыть предупреждение?",
                    "Скрыть",
                    "Отмена"
                ).apply {
                    // The target fragment lets the dialog return its result to `onDialogResult`,
                    // where TAG_DISABLE_WARNING identifies it.
                    setTargetFragment(this@OrdersFragment, 0)
                }
                dialog.show(parentFragmentManager, TAG_DISABLE_WARNING)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // `loadData` calls `requireView`, which is valid here because onStart runs after
        // onViewCreated.
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so the receiver is registered only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(eventsReciever, OrderChangedEvent.INTENT_FILTER)
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(eventsReciever)
        super.onPause()
    }

    /**
     * The setter reloads only on a real change. Going from TYPE_OPENED (0) to TYPE_FISCAL (3)
     * calls `load(3)`, but setting 3 again does nothing. The load runs before `field` is updated,
     * and unlike `loadData` it does not turn the spinner on itself.
     */
    var type: Int = TYPE_OPENED
        set(value) {
            if (field != value) {
                ordersAdapter.load(value)
            }
            field = value
        }

    /**
     * Called by the adapter. The `type` parameter shadows the property, so the branch follows the
     * type the adapter reports.
     */
    override fun updateUI(size: Int, type: Int) {
        when (type) {
            TYPE_FISCAL -> {
                fabNewOrder?.visibility = View.GONE
                // The empty state and the message container are mutually exclusive: a size of 0
                // shows the empty state, and a size of 5 shows the re-send hint instead.
                requireView().findViewById<ConstraintLayout>(R.id.empty_state_layout)?.visibility = if (size == 0) View.VISIBLE else View.GONE
                requireView().findViewById<View>(R.id.message_container)?.visibility = if (size != 0) View.VISIBLE else View.GONE
                val noOrdersMessage = if (SettingsHelper.isEvotorVersion()) {
                    "Все оплаченные чеки фискализированы."
                } else {
                    "Все оплаченные чеки, отправлены на терминал"
                }
                val terminalMessage = if (SettingsHelper.isEvotorVersion()) {
                    "Нажмите на заказ для повторной отправки на печать."
                } else {
                    "Нажмите на заказ для повторной отправки на терминал."
                }
                requireView().findViewById<TextView>(R.id.message_tv)?.text =
                    terminalMessage
                requireView().findViewById<TextView>(R.id.text_no_order)?.text =
                    noOrdersMessage

                // Requires the host activity to be MainActivity. The QR description appears only
                // when that activity has no payment permission.
                requireView().findViewById<TextView>(R.id.descriptionTv)?.visibility =  if ((requireActivity() as MainActivity).havePaymentPermission) View.GONE else View.VISIBLE
                requireView().findViewById<TextView>(R.id.descriptionTv)?.text = context?.getString(R.string.ad_qr)
            }
            TYPE_EXTERNAL -> {
                fabNewOrder?.visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.empty_state_layout)?.visibility = if (size == 0) View.VISIBLE else View.GONE
                requireView().findViewById<View>(R.id.message_container)?.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.text_no_order)?.text =
                    "Все внешние заказы обработаны"

                // For external orders the description appears only when the list is empty.
                requireView().findViewById<TextView>(R.id.descriptionTv)?.visibility =  if (size == 0) View.VISIBLE else View.GONE
                requireView().findViewById<TextView>(R.id.descriptionTv)?.text = context?.getString(R.string.ad_external_order)
            }
            else -> {
                // Opened, closed, canceled and any other type show the new-order button and hide
                // both the empty state and the message container.
                fabNewOrder?.visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.empty_state_layout)?.visibility = View.GONE
                requireView().findViewById<View>(R.id.message_container)?.visibility = View.GONE
            }
        }
    }

    override fun onRecyclerViewItemClicked(item: Order) {
        // Chooses the action from the order's `nextAction`: fiscalize, resend for fiscalization,
        // or open for editing.
        if (item.nextAction == Order.NextAction.fiscalization) {
            // On non-Evotor builds, tapping an order awaiting fiscalization does nothing.
            if (SettingsHelper.isEvotorVersion()) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = true

                // The spinner is turned on before the call and turned off in the callback whatever
                // the result, but only a failure produces a toast. `getUser` may throw before the
                // call starts.
                payWithSellApiUsecase(
                    requireActivity(),
                    item,
                    getUser().getFullName()
                ) { result ->
                    requireView().findViewById<SwipeRefreshLayout>(R.id.layoutRefresh)?.isRefreshing = false
                    result.exceptionOrNull()?.let { e ->
                        LogHelper.postToastMessage(
                            requireContext(),
                            "Ошибка фискализации документа: ${e.localizedMessage}"
                        )
                    }
                }
            }
        } else if (item.nextAction == Order.NextAction.sendToTerminal) {
            LogHelper.postToastMessage(requireContext(), "Отправлено на повторную фискализацию")
            // Hands the whole order to OrderEditActivity to fiscalize again, after telling the
            // user it was sent.
            OrderEditActivity.startFiscalization(requireContext(), item)
        } else {
            // Any other next action opens the existing order by its uuid.
            OrderEditActivity.start(requireContext(), item.uuid, null)
        }
    }

    override fun onClick(v: View) {
        // Only the FAB registers this listener, and a click on it opens the editor with no order,
        // meaning a new one.
        if (v == fabNewOrder) {
            OrderEditActivity.start(requireContext(), null, null)
        }
    }

    private fun loadData() {
        // The spinner is turned on immediately, and the `isLoading` observer from onViewCreated
        // updates it afterwards.
        requireView().findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = true
        ordersAdapter.load(type)
    }

    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        // Cancel and any other non-OK result leave the settings unchanged.
        if (resultCode != Activity.RESULT_OK) return
        when (fragment.tag) {
            TAG_DISABLE_WARNING -> {
                // Saving the flag keeps the banner condition in `initVariables` false on later
                // views. `view?` avoids a crash if the result arrives after the view is gone.
                settingsHelper.disableWarningCheckBeforePayment = true
                view?.findViewById<LinearLayout>(R.id.banner)?.visibility = View.GONE
            }
        }
    }

    companion object {
        const val TAG_DISABLE_WARNING = "TAG_DISABLE_WARNING"

        /**
         * These values are passed to `ordersAdapter.load` and compared in `updateUI`, where only 3
         * and 4 get a special layout.
         */
        const val TYPE_OPENED = 0
        const val TYPE_CLOSED = 1
        const val TYPE_CANCELED = 2
        const val TYPE_FISCAL = 3
        const val TYPE_EXTERNAL = 4
    }
}
