/*
 * Binds the order-positions screen, a RelativeLayout holding a toolbar, a RecyclerView of
 * positions, a table spinner, totals, action buttons and three included sub-layouts. bind checks
 * each required id in turn. For each included sub-layout, it passes the found root view to that
 * sub-layout's own binding class, so the result holds LayoutDiscountOrderBinding,
 * ExternalOrderHeaderBinding and TableButtonBinding objects in place of raw views. ivOpenMenu is
 * optional and may be null; everything else must be present, or bind throws with the missing id's
 * resource name. Both inflate overloads route through bind, so both share these checks.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentOrderPositionsBinding implements ViewBinding {
  /**
   * Held as RelativeLayout because bind casts the root to it; any other root type fails at that
   * cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottom;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonContinue;

  @NonNull
  public final ImageButton ibBack;

  @NonNull
  public final ImageButton ibMenu;

  /**
   * The only field that may be null: bind stores whatever the lookup returned without failing, so
   * code using it must check for null first.
   */
  @Nullable
  public final ImageView ivOpenMenu;

  /**
   * Holds the binding built from the included discount layout rather than the view itself, so its
   * inner views are reached through this object.
   */
  @NonNull
  public final LayoutDiscountOrderBinding layoutOrderDiscount;

  @NonNull
  public final ExternalOrderHeaderBinding orderHeader;

  @NonNull
  public final LinearLayout panelActions;

  @NonNull
  public final RecyclerView rvPositions;

  @NonNull
  public final Spinner spinnerTables;

  @NonNull
  public final TableButtonBinding tableButton;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView tvOrderNumber;

  @NonNull
  public final TextView tvPositionsCount;

  @NonNull
  public final TextView tvTotal;

  private FragmentOrderPositionsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottom, @NonNull Button buttonCancel, @NonNull Button buttonContinue,
      @NonNull ImageButton ibBack, @NonNull ImageButton ibMenu, @Nullable ImageView ivOpenMenu,
      @NonNull LayoutDiscountOrderBinding layoutOrderDiscount,
      @NonNull ExternalOrderHeaderBinding orderHeader, @NonNull LinearLayout panelActions,
      @NonNull RecyclerView rvPositions, @NonNull Spinner spinnerTables,
      @NonNull TableButtonBinding tableButton, @NonNull LinearLayout toolbar,
      @NonNull TextView tvOrderNumber, @NonNull TextView tvPositionsCount,
      @NonNull TextView tvTotal) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.buttonCancel = buttonCancel;
    this.buttonContinue = buttonContinue;
    this.ibBack = ibBack;
    this.ibMenu = ibMenu;
    this.ivOpenMenu = ivOpenMenu;
    this.layoutOrderDiscount = layoutOrderDiscount;
    this.orderHeader = orderHeader;
    this.panelActions = panelActions;
    this.rvPositions = rvPositions;
    this.spinnerTables = spinnerTables;
    this.tableButton = tableButton;
    this.toolbar = toolbar;
    this.tvOrderNumber = tvOrderNumber;
    this.tvPositionsCount = tvPositionsCount;
    this.tvTotal = tvTotal;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOrderPositionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no container-based layout params until someone
    // adds it to a view group.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOrderPositionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_order_positions, parent, false);
    // parent may be null only when attachToParent is false; otherwise addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids come from two R classes, this package's and ru.lorvabex.evotor.restaurant.android.R. Each id
   * must match the one actually used in the inflated layout, or the lookup returns null and
   * binding fails.
   */
  @NonNull
  public static FragmentOrderPositionsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below, naming its id.
    int id;
    // Lookups run in field order and stop at the first required miss, so a layout missing both
    // bottom and toolbar is reported as missing bottom.
    missingId: {
      id = R.id.bottom;
      LinearLayout bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonContinue;
      Button buttonContinue = ViewBindings.findChildViewById(rootView, id);
      if (buttonContinue == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.ib_back;
      ImageButton ibBack = ViewBindings.findChildViewById(rootView, id);
      if (ibBack == null) {
        break missingId;
      }

      id = R.id.ib_menu;
      ImageButton ibMenu = ViewBindings.findChildViewById(rootView, id);
      if (ibMenu == null) {
        break missingId;
      }

      // Optional view: may be absent from some layout variants.
      ImageView ivOpenMenu = ViewBindings.findChildViewById(rootView, R.id.iv_open_menu);

      id = ru.lorvabex.evotor.restaurant.android.R.id.layoutOrderDiscount;
      View layoutOrderDiscount = ViewBindings.findChildViewById(rootView, id);
      if (layoutOrderDiscount == null) {
        break missingId;
      }
      // Runs only after the include's root was found, so the nested bind never receives null; the
      // resulting object replaces the raw view in the constructor call.
      LayoutDiscountOrderBinding binding_layoutOrderDiscount = LayoutDiscountOrderBinding.bind(layoutOrderDiscount);

      id = ru.lorvabex.evotor.restaurant.android.R.id.order_header;
      View orderHeader = ViewBindings.findChildViewById(rootView, id);
      if (orderHeader == null) {
        break missingId;
      }
      // The order header include follows the same pattern: the raw view found under order_header
      // is kept only long enough to build its binding.
      ExternalOrderHeaderBinding binding_orderHeader = ExternalOrderHeaderBinding.bind(orderHeader);

      id = ru.lorvabex.evotor.restaurant.android.R.id.panelActions;
      LinearLayout panelActions = ViewBindings.findChildViewById(rootView, id);
      if (panelActions == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.rv_positions;
      RecyclerView rvPositions = ViewBindings.findChildViewById(rootView, id);
      if (rvPositions == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.spinner_tables;
      Spinner spinnerTables = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTables == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.table_button;
      View tableButton = ViewBindings.findChildViewById(rootView, id);
      if (tableButton == null) {
        break missingId;
      }
      // The table button is also an include; only its binding is passed on, and the raw View found
      // here is not stored.
      TableButtonBinding binding_tableButton = TableButtonBinding.bind(tableButton);

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.tv_order_number;
      TextView tvOrderNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNumber == null) {
        break missingId;
      }

      id = R.id.tv_positions_count;
      TextView tvPositionsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPositionsCount == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.tv_total;
      TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvTotal == null) {
        break missingId;
      }

      // ivOpenMenu is passed as found, possibly null, and the three include bindings stand in for
      // their raw views; the cast throws ClassCastException if the root is not a RelativeLayout.
      return new FragmentOrderPositionsBinding((RelativeLayout) rootView, bottom, buttonCancel,
          buttonContinue, ibBack, ibMenu, ivOpenMenu, binding_layoutOrderDiscount, binding_orderHeader,
          panelActions, rvPositions, spinnerTables, binding_tableButton, toolbar, tvOrderNumber,
          tvPositionsCount, tvTotal);
    }
    // id still holds the value from the failed lookup, whichever R class it came from;
    // getResourceName turns it into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
