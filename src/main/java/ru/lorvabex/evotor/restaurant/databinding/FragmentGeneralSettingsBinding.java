/*
 * Collects the widgets of the fragment_general_settings layout into typed fields: a ScrollView
 * root with ten switches, one spinner and one button. inflate creates the view tree and passes its
 * root to bind, and bind can also be used on a root created elsewhere. bind checks twelve IDs one
 * after another and returns a binding only when every one resolves. Otherwise it throws a
 * NullPointerException naming the first missing ID, so code holding a binding can use any field
 * without null checks.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentGeneralSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SwitchCompat printQueueNumberSwitch;

  /**
   * The view under spinnerCheckBeforePayment in the layout must really be a Spinner. The generic
   * lookup result is assigned to this type, so any other class fails with ClassCastException.
   */
  @NonNull
  public final Spinner spinnerCheckBeforePayment;

  @NonNull
  public final SwitchCompat switchAllowSplitOnlyForAdmin;

  @NonNull
  public final SwitchCompat switchAutoGetWeight;

  @NonNull
  public final SwitchCompat switchAutoOpenActions;

  @NonNull
  public final SwitchCompat switchConfirmDeletionOfPositions;

  @NonNull
  public final SwitchCompat switchHideDeliveryButton;

  @NonNull
  public final SwitchCompat switchLoadExternalOrder;

  @NonNull
  public final SwitchCompat switchRestrictPrintedQuantity;

  @NonNull
  public final SwitchCompat switchSwipeDirection;

  @NonNull
  public final SwitchCompat switchUseOnlyIP4;

  @NonNull
  public final Button truncateDatabaseButton;

  /**
   * Private, with one parameter per field in the same order bind passes them. Adding or removing a
   * view means changing the field, this parameter list, the assignment and the call in bind
   * together.
   */
  private FragmentGeneralSettingsBinding(@NonNull ScrollView rootView,
      @NonNull SwitchCompat printQueueNumberSwitch, @NonNull Spinner spinnerCheckBeforePayment,
      @NonNull SwitchCompat switchAllowSplitOnlyForAdmin,
      @NonNull SwitchCompat switchAutoGetWeight, @NonNull SwitchCompat switchAutoOpenActions,
      @NonNull SwitchCompat switchConfirmDeletionOfPositions,
      @NonNull SwitchCompat switchHideDeliveryButton,
      @NonNull SwitchCompat switchLoadExternalOrder,
      @NonNull SwitchCompat switchRestrictPrintedQuantity,
      @NonNull SwitchCompat switchSwipeDirection, @NonNull SwitchCompat switchUseOnlyIP4,
      @NonNull Button truncateDatabaseButton) {
    this.rootView = rootView;
    this.printQueueNumberSwitch = printQueueNumberSwitch;
    this.spinnerCheckBeforePayment = spinnerCheckBeforePayment;
    this.switchAllowSplitOnlyForAdmin = switchAllowSplitOnlyForAdmin;
    this.switchAutoGetWeight = switchAutoGetWeight;
    this.switchAutoOpenActions = switchAutoOpenActions;
    this.switchConfirmDeletionOfPositions = switchConfirmDeletionOfPositions;
    this.switchHideDeliveryButton = switchHideDeliveryButton;
    this.switchLoadExternalOrder = switchLoadExternalOrder;
    this.switchRestrictPrintedQuantity = switchRestrictPrintedQuantity;
    this.switchSwipeDirection = switchSwipeDirection;
    this.switchUseOnlyIP4 = switchUseOnlyIP4;
    this.truncateDatabaseButton = truncateDatabaseButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGeneralSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is returned detached and without layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGeneralSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the ScrollView itself rather than parent.
    // Attaching is done afterwards by addView, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_general_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGeneralSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the view that was not found. For
    // example, if switch_auto_get_weight is absent, the three earlier views have already been
    // found, id holds switch_auto_get_weight's ID and the message names it. Views later in the
    // list are not checked at all.
    missingId: {
      id = ru.lorvabex.evotor.restaurant.android.R.id.printQueueNumberSwitch;
      // Each local's declared type sets the cast applied to the lookup result, so a layout view of
      // a different class fails here with ClassCastException rather than producing null.
      SwitchCompat printQueueNumberSwitch = ViewBindings.findChildViewById(rootView, id);
      if (printQueueNumberSwitch == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.spinnerCheckBeforePayment;
      Spinner spinnerCheckBeforePayment = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCheckBeforePayment == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_allow_split_only_for_admin;
      SwitchCompat switchAllowSplitOnlyForAdmin = ViewBindings.findChildViewById(rootView, id);
      if (switchAllowSplitOnlyForAdmin == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_auto_get_weight;
      SwitchCompat switchAutoGetWeight = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoGetWeight == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_auto_open_actions;
      SwitchCompat switchAutoOpenActions = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoOpenActions == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_confirm_deletion_of_positions;
      SwitchCompat switchConfirmDeletionOfPositions = ViewBindings.findChildViewById(rootView, id);
      if (switchConfirmDeletionOfPositions == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_hide_delivery_button;
      SwitchCompat switchHideDeliveryButton = ViewBindings.findChildViewById(rootView, id);
      if (switchHideDeliveryButton == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_load_external_order;
      SwitchCompat switchLoadExternalOrder = ViewBindings.findChildViewById(rootView, id);
      if (switchLoadExternalOrder == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_restrict_printed_quantity;
      SwitchCompat switchRestrictPrintedQuantity = ViewBindings.findChildViewById(rootView, id);
      if (switchRestrictPrintedQuantity == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_swipe_direction;
      SwitchCompat switchSwipeDirection = ViewBindings.findChildViewById(rootView, id);
      if (switchSwipeDirection == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switchUseOnlyIP4;
      SwitchCompat switchUseOnlyIP4 = ViewBindings.findChildViewById(rootView, id);
      if (switchUseOnlyIP4 == null) {
        break missingId;
      }

      // Last of the twelve lookups; getting past this check means every required view was found.
      id = ru.lorvabex.evotor.restaurant.android.R.id.truncateDatabaseButton;
      Button truncateDatabaseButton = ViewBindings.findChildViewById(rootView, id);
      if (truncateDatabaseButton == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; the cast requires the root to be a
      // ScrollView.
      return new FragmentGeneralSettingsBinding((ScrollView) rootView, printQueueNumberSwitch,
          spinnerCheckBeforePayment, switchAllowSplitOnlyForAdmin, switchAutoGetWeight,
          switchAutoOpenActions, switchConfirmDeletionOfPositions, switchHideDeliveryButton,
          switchLoadExternalOrder, switchRestrictPrintedQuantity, switchSwipeDirection,
          switchUseOnlyIP4, truncateDatabaseButton);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
