/*
 * Shows an order's progress through its steps (confirm, service print, check or pre-check,
 * payment) as icons, and offers buttons to go back to editing, advance, split, reprint or move the
 * order to delivery. The host supplies the order through setOrder. updateView, run on every resume
 * and callable by the host, maps the order's nextAction, settings and user grants onto icons and
 * visibility. Button clicks are forwarded to the host activity through the nested listener
 * interfaces. Advancing, reprinting and moving to delivery disable btnNext first, and the host
 * must re-enable it. Going back to edit after a printed check, a confirmed external order or a
 * payment intent first asks for confirmation, then rolls nextAction back, saves the order and logs
 * an Action.
 */
package ru.lorvabex.evotor.restaurant.fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ru.lorvabex.evotor.restaurant.DeliveryAdScreen
import ru.lorvabex.evotor.restaurant.OrderEditActivity
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.Order.NextAction
import ru.lorvabex.evotor.restaurant.data.Order.NextAction.*
import ru.lorvabex.evotor.restaurant.databinding.FragmentOrderActionsBinding
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.PackageHelper
import ru.lorvabex.evotorhelpers.UsersHelper
import ru.lorvabex.evotorhelpers.fullName
import ru.lorvabex.helpers.dialogs.AlertDialogFragment

class OrderActionsFragment : Fragment(), View.OnClickListener {

    /**
     * These lazy singletons need a context, so they must not be read before the fragment is
     * attached.
     */
    private val databaseHelper by lazy { DatabaseHelper.getInstance(requireContext()) }
    private val provider by lazy { AbstractProvider.getInstance(requireContext()) }
    private val settingsHelper by lazy { SettingsHelper.getInstance(requireContext()) }
    /**
     * Throws IllegalArgumentException when the provider has no user. It is only read inside the
     * confirmation dialog's positive button.
     */
    private val currentUser get() = requireNotNull(provider.getUser())

    /**
     * Stays null until setOrder is called. While it is null, updateView and the back-to-edit
     * button do nothing.
     */
    private var order: Order? = null
    /**
     * The getter goes through binding and throws when no view exists. The setter goes through
     * _binding, so it is silently ignored in that case.
     */
    var isNextEnabled: Boolean
        get() = binding.btnNext.isEnabled
        set(value) {
            _binding?.btnNext?.isEnabled = value
        }

    /**
     * Assigned in onCreateView. Every other use depends on the view having been created first.
     */
    private var _binding: FragmentOrderActionsBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentOrderActionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initVariables()
    }

    private fun initVariables() = with(binding) {
        btnBackToEdit.setOnClickListener(this@OrderActionsFragment)
        btnNext.setOnClickListener(this@OrderActionsFragment)
        buttonDivide.setOnClickListener(this@OrderActionsFragment)
        reprintCheck.setOnClickListener(this@OrderActionsFragment)
        // The delivery button uses its own lambda instead of onClick, because the action depends
        // on the installed delivery app's version code.
        buttonDelivery.setOnClickListener {
            val versionCode = PackageHelper.getVersionCode(requireContext(), "ru.lorvabex.evotor.delivery")
            when {
                // A null version code opens the ad screen. Codes below 2 ask the user to update,
                // and codes of 2 or more move the order.
                versionCode == null -> showDeliveryAd()
                versionCode < 2 -> showPleaseUpdate()
                else -> moveOrderToDelivery()
            }
        }
    }

    private fun moveOrderToDelivery() {
        // If the host does not implement the listener, the click is ignored and btnNext stays
        // enabled.
        val activity = activity as? OnActionMoveToDeliveryListener ?: return
        binding.btnNext.isEnabled = false
        activity.onActionMove()
    }

    private fun showPleaseUpdate() = AlertDialogFragment
        .newInstance("ВНИМАНИЕ!", "Пожалуйста, обновите приложение Доставка.")
        .show(parentFragmentManager, null)

    private fun showDeliveryAd() = startActivity(Intent(requireContext(), DeliveryAdScreen::class.java))

    /**
     * Refreshing on each resume shows any order change made while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        updateView()
    }

    /**
     * Each branch sets only some views, and the rest keep their earlier state. For example, the
     * check branch never touches btnNext, so it stays as the last branch or click left it.
     */
    fun updateView() {
        val order = order ?: return
        val activity = activity ?: return
        // The delivery button appears only when it is not hidden in settings, the build is the
        // Evotor one, and the order is waiting for payment.
        binding.buttonDelivery.isVisible = !settingsHelper.hideButtonDelivery
                && SettingsHelper.isEvotorVersion()
                && order.nextAction == NextAction.payment
        binding.tvConfirm.isVisible = order.externalUuid != null
        binding.ivConfirm.isVisible = order.externalUuid != null
        binding.ivPreCheckRefund.isVisible = order.nextAction == NextAction.editDecreaseOnly
        binding.tvPreCheckRefund.isVisible = order.nextAction == NextAction.editDecreaseOnly
        when (order.nextAction) {
            canceled -> {
                binding.ivConfirm.setImageResource(R.drawable.ic_done)
                binding.ivServicePrint.setImageResource(R.drawable.ic_canceled)
                binding.ivCheck.setImageResource(R.drawable.ic_canceled)
                binding.ivPayment.setImageResource(R.drawable.ic_canceled)
                binding.btnBackToEdit.isEnabled = false
                binding.btnNext.setText(R.string.order_is_canceled)
                binding.btnNext.isEnabled = false
            }
            done -> {
                binding.ivConfirm.setImageResource(R.drawable.ic_done)
                binding.ivServicePrint.setImageResource(R.drawable.ic_done)
                binding.ivCheck.setImageResource(R.drawable.ic_done)
                binding.ivPayment.setImageResource(R.drawable.ic_done)
                binding.ivPreCheck.setImageResource(R.drawable.ic_done)
                binding.btnBackToEdit.isEnabled = false
                binding.btnNext.isVisible = false
                binding.tvDone.isVisible = true
            }
            transferToDelivery -> {
                binding.ivConfirm.setImageResource(R.drawable.ic_done)
                binding.ivServicePrint.setImageResource(R.drawable.ic_done)
                binding.ivCheck.setImageResource(R.drawable.ic_done)
                binding.ivPayment.isVisible = false
                binding.tvPayment.isVisible = false
                binding.btnBackToEdit.isEnabled = false
                binding.btnNext.isVisible = false
                binding.tvDone.isVisible = true
            }
            payment -> {
                binding.ivConfirm.setImageResource(R.drawable.ic_done)
                binding.ivServicePrint.setImageResource(R.drawable.ic_done)
                binding.ivCheck.setImageResource(R.drawable.ic_done)
                binding.ivPreCheck.setImageResource(R.drawable.ic_done)
                binding.ivPayment.setImageResource(R.drawable.ic_next)
                // Going back is allowed for plain orders with no external id and no table. It is
                // also allowed on Evotor when the user has the SETTINGS_MENU grant. A table order
                // opened by a user without that grant cannot go back.
                binding.btnBackToEdit.isEnabled = (order.externalUuid == null && order.tableUuid == null) ||
                        (SettingsHelper.isEvotorVersion() && UsersHelper.hasGrant(activity, "SETTINGS_MENU"))
                binding.btnNext.setText(R.string.next)
                binding.btnNext.isEnabled = true
                binding.btnNext.isVisible = true
                binding.tvDone.isVisible = false
            }
            check -> {
                binding.ivConfirm.setImageResource(R.drawable.ic_done)
                binding.ivServicePrint.setImageResource(R.drawable.ic_done)
                binding.ivCheck.setImageResource(R.drawable.ic_next)
                binding.ivPayment.setImageResource(R.drawable.ic_wait)
            }
            servicePrint -> {
                binding.ivConfirm.setImageResource(R.drawable.ic_done)
                binding.ivServicePrint.setImageResource(R.drawable.ic_next)
                binding.ivCheck.setImageResource(R.drawable.ic_wait)
                binding.ivPayment.setImageResource(R.drawable.ic_wait)
                binding.btnNext.isEnabled = true
            }
            creditPrint -> {
                binding.ivConfirm.setImageResource(R.drawable.ic_done)
                binding.ivServicePrint.setImageResource(R.drawable.ic_done)
                binding.ivPreCheck.setImageResource(R.drawable.ic_next)
                binding.ivPayment.setImageResource(R.drawable.ic_wait)
            }
            confirm -> {
                binding.ivConfirm.setImageResource(R.drawable.ic_next)
                binding.ivServicePrint.setImageResource(R.drawable.ic_wait)
                binding.ivCheck.setImageResource(R.drawable.ic_wait)
                binding.ivPayment.setImageResource(R.drawable.ic_wait)
            }
            editDecreaseOnly -> {
                binding.ivConfirm.setImageResource(R.drawable.ic_done)
                binding.ivServicePrint.setImageResource(R.drawable.ic_done)
                binding.ivPreCheck.setImageResource(R.drawable.ic_done)
                binding.ivPreCheckRefund.setImageResource(R.drawable.ic_next)
                binding.ivPayment.setImageResource(R.drawable.ic_wait)
            }
            // These two steps only post a debug log, and the view keeps its previous state.
            fiscalization -> LogHelper.postDebugMessage(requireContext(), "Fragment: update action next action fiscaliaztion")
            sendToTerminal -> LogHelper.postDebugMessage(requireContext(), "Fragment: update action next action send_to_terminal")
            else -> Unit
        }
        // Orders without a table hide both the check and pre-check rows entirely.
        if (order.tableUuid == null) {
            binding.ivCheck.isGone = true
            binding.tvCheck.isGone = true
            binding.ivPreCheck.isGone = true
            binding.tvPreCheck.isGone = true
        } else {
            // With a table, exactly one of the check and pre-check rows is shown. For example,
            // with checkBeforePayment on and nextAction servicePrint, isIntent is true and the
            // pre-check row shows. At check without a payment intent, the check row shows instead.
            val isIntent =
                order.usePaymentIntent
                        || (settingsHelper.checkBeforePayment && order.nextAction == servicePrint)
                        || order.nextAction == creditPrint
            binding.ivCheck.isVisible = !isIntent
            binding.tvCheck.isVisible = !isIntent
            binding.ivPreCheck.isVisible = isIntent
            binding.tvPreCheck.isVisible = isIntent
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout. Splitting is offered
        // only before payment, for non-external orders outside the credit and decrease-only steps,
        // outside the Play build, and, when restricted to admins, only to users with
        // SETTINGS_MENU.
        binding.buttonDivide.visibility = if (order.nextAction != payment
                && order.nextAction != done
                && order.nextAction != canceled
                && order.nextAction != transferToDelivery
                && order.externalUuid == null
                && order.nextAction != creditPrint
                && order.nextAction != editDecreaseOnly
                && !SettingsHelper.isPlayVersion()
                && (!settingsHelper.allowSplitOnlyForAdmin || UsersHelper.hasGrant(requireContext(), "SETTINGS_MENU"))
        ) View.VISIBLE else View.INVISIBLE
        // Reprint is offered only in the Play build, with reprinting enabled, for table orders
        // waiting for payment.
        binding.reprintCheck.visibility = if (SettingsHelper.isPlayVersion()
                && settingsHelper.isReceiptReprintEnabled
                && order.nextAction == payment
                && order.tableUuid != null
        ) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Matches the clicked view against the binding's buttons.
     */
    override fun onClick(v: View) { when (v) {
        // нажатие на кнопка "назад к редактированию"
        binding.btnBackToEdit -> {
            // Unlike the other buttons, a host without this listener makes the click throw
            // IllegalStateException rather than being ignored.
            val listenerToEdit = activity as? OnBackClickListener ?: error("Activity must implement OnBackClickListener")
            val order = order ?: return

            // The first matching case wins. For example, an order with both a printed check and a
            // confirmed external order only gets the printed-check dialog, which rolls the order
            // back to check.
            when {
                // если чек уже напечатан, то перед редактированием
                // нужно показать предупреждение
                order.isCheckPrinted ->
                    this.showDialogBackToEdit(
                        order,
                        check,
                        R.string.check_was_printed_cancel_it,
                        Action.Type.cancelCheck,
                        listenerToEdit,
                    )

                // если внешний заказ подтверждён - то перед редактированием
                // нужно показывать предупреждение
                order.isExternalOrderConfirmed ->
                    this.showDialogBackToEdit(
                        order,
                        confirm,
                        R.string.external_order_was_confirmed_cancel_it,
                        Action.Type.cancelConfirmExternalOrder,
                        listenerToEdit,
                    )
                // Orders paid through a payment intent roll back to editDecreaseOnly after
                // confirmation.
                order.usePaymentIntent ->
                    this.showDialogBackToEdit(
                        order,
                        editDecreaseOnly,
                        R.string.credit_receipt_was_printed_cancel_it,
                        Action.Type.editDecreaseOnly,
                        listenerToEdit,
                    )

                // в остальных случаях возвращаемся к редактированию безо всяких предупреждений
                else -> listenerToEdit.onBackToEditClick()
            }
        }
        // нажатие на кнопку перехода к следующему действию
        binding.btnNext -> next()
        // нажатие на кнопку "Разделить чек"
        binding.buttonDivide -> {
            // The local broadcast reaches only receivers registered in this process. The panel is
            // then reset only when the host is OrderEditActivity.
            val manager = LocalBroadcastManager.getInstance(requireActivity())
            manager.sendBroadcast(Intent("ACTION_DIVIDE_RECEIPT"))
            (activity as? OrderEditActivity)?.resetPanel(true)
        }
        // Like next(), this disables btnNext before handing off to the host, and does nothing if
        // the host lacks the listener.
        binding.reprintCheck -> {
            (activity as? OnActionReprintCheckListener ?: return).also {
                binding.btnNext.isEnabled = false
            }.onActionReprint()
        }
        else -> Unit
    } }

    /**
     * Cancel leaves the order untouched. Yes sets nextAction, saves the order, logs the action
     * under the user's full name (or an empty string) and then calls the listener.
     */
    private fun showDialogBackToEdit(
        order: Order,
        nextAction: NextAction,
        message: Int,
        logAction: Action.Type,
        listener: OnBackClickListener,
    ) {
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.attention)
            .setMessage(message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes) { _, _ ->
                order.nextAction = nextAction
                // The save runs before the listener, so both the order object and the database
                // hold the rolled-back step when editing starts.
                order.write(databaseHelper.writableDatabase)

                Action(
                    order,
                    logAction,
                    currentUser.fullName.orEmpty()
                ).writeAsync(requireContext())

                listener.onBackToEditClick()
            }
            .show()
    }

    /**
     * Disabling btnNext blocks repeated taps until the host re-enables it through isNextEnabled or
     * updateView.
     */
    private fun next() {
        val activity = activity as? OnActionDoneListener ?: return
        binding.btnNext.isEnabled = false
        activity.onActionDone()
    }

    /**
     * Does not refresh the view. The caller must call updateView or wait for the next onResume.
     */
    fun setOrder(order: Order?) {
        this.order = order
    }

    /**
     * The host implements this to run the order's next step.
     */
    interface OnActionDoneListener {

        fun onActionDone()
    }

    /**
     * The host implements this to reprint the receipt for a table order waiting for payment.
     */
    interface OnActionReprintCheckListener {

        fun onActionReprint()
    }

    /**
     * The host implements this to hand the order over to the delivery app.
     */
    interface OnActionMoveToDeliveryListener {

        fun onActionMove()
    }

    /**
     * Called either directly or after the confirmation dialog has saved the rolled-back step.
     */
    interface OnBackClickListener {

        fun onBackToEditClick()

    }


}
