/*
 * Shows the general settings page, loads its controls from stored settings on every resume, and
 * writes them all back in save. Values are kept in two ways: static SettingsHelper functions that
 * take a context, and the settingsHelper instance property inherited from BaseSettingsFragment.
 * onViewCreated wires actions that take effect right away: a local broadcast when the
 * external-order switch changes, the payment-check spinner adapter, and a button that opens the
 * truncate-database activity. The adapter must be set before onResume selects an item by ordinal,
 * and save casts the selected item back to the same enum.
 */
package ru.lorvabex.evotor.restaurant.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner

import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.TruncateDatabaseActivity
import ru.lorvabex.evotor.restaurant.events.ShowExternalOrderMenuEvent
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper

class GeneralSettingsFragment : BaseSettingsFragment() {

    companion object {
        fun newInstance() = GeneralSettingsFragment()

        const val TITLE: String = "Основные"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_general_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setting isChecked in onResume also fires this listener when the value changes, so a
        // broadcast can go out on resume as well as on a user toggle, and it does so whether or
        // not save is ever called.
        requireView().findViewById<SwitchCompat>(R.id.switch_load_external_order).setOnCheckedChangeListener { _, isChecked ->
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(ShowExternalOrderMenuEvent(isChecked).toIntent())
        }

        // The items are the enum's values() in declaration order, so each adapter position equals
        // the constant's ordinal; the spinner shows each constant's toString.
        requireView().findViewById<Spinner>(R.id.spinnerCheckBeforePayment).adapter = ArrayAdapter<SettingsHelper.CheckBeforePaymentOption>(requireContext(), android.R.layout.simple_spinner_dropdown_item, SettingsHelper.CheckBeforePaymentOption.values())

        // Opens a separate activity and expects no result back.
        requireView().findViewById<Button>(R.id.truncateDatabaseButton).setOnClickListener { run {
            requireActivity().startActivity(TruncateDatabaseActivity.newIntent(requireContext()))
        } }
    }

    /**
     * Runs on every resume, including the return from the truncate activity, so toggles that were
     * not saved are replaced with the stored values.
     */
    override fun onResume() {
        super.onResume()

        requireView().findViewById<SwitchCompat>(R.id.switch_confirm_deletion_of_positions).isChecked = SettingsHelper.isConfirmDeletionOfPositions(requireContext())
        requireView().findViewById<SwitchCompat>(R.id.switch_swipe_direction).isChecked = SettingsHelper.isSwipeToRight(requireContext())
        requireView().findViewById<SwitchCompat>(R.id.switch_auto_open_actions).isChecked = SettingsHelper.isAutoOpenActions(requireContext())
        requireView().findViewById<SwitchCompat>(R.id.switch_auto_get_weight).isChecked = SettingsHelper.isAutoGetWeight(requireContext())
        requireView().findViewById<SwitchCompat>(R.id.switch_load_external_order).isChecked = settingsHelper.loadExternalOrders
        requireView().findViewById<SwitchCompat>(R.id.switch_allow_split_only_for_admin).isChecked = settingsHelper.allowSplitOnlyForAdmin
        requireView().findViewById<SwitchCompat>(R.id.switch_restrict_printed_quantity).isChecked = settingsHelper.restrictPrintedQuantityForNonAdmin
        requireView().findViewById<SwitchCompat>(R.id.printQueueNumberSwitch).isChecked = settingsHelper.printQueueNumberEnabled
        requireView().findViewById<SwitchCompat>(R.id.switch_hide_delivery_button).isChecked = settingsHelper.hideButtonDelivery
        // Uses the ordinal as the position, which works because the adapter lists values() in
        // ordinal order.
        requireView().findViewById<Spinner>(R.id.spinnerCheckBeforePayment).setSelection(settingsHelper.checkBeforePaymentOption.ordinal)
        requireView().findViewById<SwitchCompat>(R.id.switchUseOnlyIP4).isChecked = settingsHelper.useOnlyIP4
    }

    /**
     * Reads each control's current state through requireView, so it throws if called when the
     * fragment has no view.
     */
    override fun save() {
        SettingsHelper.setConfirmDeletionOfPositions(requireContext(), requireView().findViewById<SwitchCompat>(R.id.switch_confirm_deletion_of_positions).isChecked)
        SettingsHelper.setSwipeToRight(requireContext(), requireView().findViewById<SwitchCompat>(R.id.switch_swipe_direction).isChecked)
        SettingsHelper.setAutoOpenActions(requireContext(), requireView().findViewById<SwitchCompat>(R.id.switch_auto_open_actions).isChecked)
        SettingsHelper.setAutoGetWeight(requireContext(), requireView().findViewById<SwitchCompat>(R.id.switch_auto_get_weight).isChecked)
        // Storing this value sends no broadcast; the broadcast has already gone out when the
        // switch changed.
        settingsHelper.loadExternalOrders = requireView().findViewById<SwitchCompat>(R.id.switch_load_external_order).isChecked
        settingsHelper.allowSplitOnlyForAdmin = requireView().findViewById<SwitchCompat>(R.id.switch_allow_split_only_for_admin).isChecked
        settingsHelper.restrictPrintedQuantityForNonAdmin = requireView().findViewById<SwitchCompat>(R.id.switch_restrict_printed_quantity).isChecked
        settingsHelper.printQueueNumberEnabled = requireView().findViewById<SwitchCompat>(R.id.printQueueNumberSwitch).isChecked
        settingsHelper.hideButtonDelivery = requireView().findViewById<SwitchCompat>(R.id.switch_hide_delivery_button).isChecked
        // The cast works because the adapter holds only CheckBeforePaymentOption constants.
        settingsHelper.checkBeforePaymentOption = requireView().findViewById<Spinner>(R.id.spinnerCheckBeforePayment).selectedItem as SettingsHelper.CheckBeforePaymentOption
        settingsHelper.useOnlyIP4 = requireView().findViewById<SwitchCompat>(R.id.switchUseOnlyIP4).isChecked
    }

}
