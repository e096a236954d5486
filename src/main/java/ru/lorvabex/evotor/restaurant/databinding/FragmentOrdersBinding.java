/*
 * Binds the orders-list screen. It is a RelativeLayout with a swipe-to-refresh container, an
 * orders RecyclerView, an optional add button and two included sub-layouts, the banner and the
 * message container. bind finds each required id and wraps the two includes in their own binding
 * classes. It leaves fabAdd null when the layout lacks it; any other missing id ends in an
 * exception naming it.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentOrdersBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BannerCheckBeforePaymentBinding banner;

  /**
   * Null when the inflated layout has no fab_add; bind does not fail in that case, so callers must
   * check before using it.
   */
  @Nullable
  public final FloatingActionButton fabAdd;

  @NonNull
  public final SwipeRefreshLayout layoutRefresh;

  @NonNull
  public final OrdersMessageLayoutBinding messageContainer;

  @NonNull
  public final RecyclerView rvOrders;

  private FragmentOrdersBinding(@NonNull RelativeLayout rootView,
      @NonNull BannerCheckBeforePaymentBinding banner, @Nullable FloatingActionButton fabAdd,
      @NonNull SwipeRefreshLayout layoutRefresh,
      @NonNull OrdersMessageLayoutBinding messageContainer, @NonNull RecyclerView rvOrders) {
    this.rootView = rootView;
    this.banner = banner;
    this.fabAdd = fabAdd;
    this.layoutRefresh = layoutRefresh;
    this.messageContainer = messageContainer;
    this.rvOrders = rvOrders;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOrdersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOrdersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_orders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrdersBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below, naming its id.
    int id;
    // Order matters for reporting: the first absent required id, starting with banner, is the one
    // named in the exception.
    missingId: {
      id = R.id.banner;
      View banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }
      // Built as soon as the banner is found, so if a later required view is missing, this nested
      // binding is made and then dropped when the exception is thrown.
      BannerCheckBeforePaymentBinding binding_banner = BannerCheckBeforePaymentBinding.bind(banner);

      // Optional view: may be absent from some layout variants.
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, R.id.fab_add);

      id = ru.lorvabex.evotor.restaurant.android.R.id.layoutRefresh;
      SwipeRefreshLayout layoutRefresh = ViewBindings.findChildViewById(rootView, id);
      if (layoutRefresh == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.message_container;
      View messageContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageContainer == null) {
        break missingId;
      }
      OrdersMessageLayoutBinding binding_messageContainer = OrdersMessageLayoutBinding.bind(messageContainer);

      id = R.id.rv_orders;
      RecyclerView rvOrders = ViewBindings.findChildViewById(rootView, id);
      if (rvOrders == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a RelativeLayout; fabAdd goes in
      // as found, possibly null.
      return new FragmentOrdersBinding((RelativeLayout) rootView, binding_banner, fabAdd,
          layoutRefresh, binding_messageContainer, rvOrders);
    }
    // Names the failed id; for a missing rv_orders, the message carries rv_orders' full resource
    // name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
