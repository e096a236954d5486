/*
 * Binds a small actions panel for one order position: four required buttons inside a LinearLayout,
 * plus an optional view named view2. bind looks up the buttons in order, stops at the first one
 * missing and throws with its resource name. view2 is looked up last and kept even when null.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentPositionActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonDiscount;

  @NonNull
  public final Button buttonModificators;

  @NonNull
  public final Button buttonQuantity;

  /**
   * Typed as plain View and may be null; bind never fails because of it, so users of this field
   * must check for null.
   */
  @Nullable
  public final View view2;

  private FragmentPositionActionsBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonCancel, @NonNull Button buttonDiscount,
      @NonNull Button buttonModificators, @NonNull Button buttonQuantity, @Nullable View view2) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDiscount = buttonDiscount;
    this.buttonModificators = buttonModificators;
    this.buttonQuantity = buttonQuantity;
    this.view2 = view2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPositionActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPositionActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_position_actions, parent, false);
    // The inflater never attaches, so this addView is the only attach step; parent must be
    // non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * buttonCancel resolves through ru.lorvabex.evotor.restaurant.android.R while the other buttons use
   * this package's R. Each must match the id in the inflated layout.
   */
  @NonNull
  public static FragmentPositionActionsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below, naming its id.
    int id;
    // If buttonCancel is missing, the block exits at once with id still set from that lookup, so
    // the message names that resource.
    missingId: {
      id = ru.lorvabex.evotor.restaurant.android.R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonDiscount;
      Button buttonDiscount = ViewBindings.findChildViewById(rootView, id);
      if (buttonDiscount == null) {
        break missingId;
      }

      id = R.id.buttonModificators;
      Button buttonModificators = ViewBindings.findChildViewById(rootView, id);
      if (buttonModificators == null) {
        break missingId;
      }

      id = R.id.buttonQuantity;
      Button buttonQuantity = ViewBindings.findChildViewById(rootView, id);
      if (buttonQuantity == null) {
        break missingId;
      }

      // Optional view: may be absent from some layout variants.
      View view2 = ViewBindings.findChildViewById(rootView, R.id.view2);

      // The cast requires the root to be a LinearLayout; view2 is passed as found, possibly null.
      return new FragmentPositionActionsBinding((LinearLayout) rootView, buttonCancel,
          buttonDiscount, buttonModificators, buttonQuantity, view2);
    }
    // getResourceName turns the failed id into its full name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
