/*
 * Binds the discount row from layout_discount_order, a LinearLayout root with a single TextView.
 * Either inflate overload inflates the layout without attaching it and adds it to the parent only
 * on request. Both then defer to bind, which checks the one child and casts the root before
 * building the object.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class LayoutDiscountOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textDiscount;

  private LayoutDiscountOrderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textDiscount) {
    this.rootView = rootView;
    this.textDiscount = textDiscount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDiscountOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no parent LayoutParams are created and the caller must attach
    // the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDiscountOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that the returned view is the layout root, which bind
    // needs. Attaching is done by hand below.
    View root = inflater.inflate(R.layout.layout_discount_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDiscountOrderBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // This ID is read from the ru.lorvabex.evotor.restaurant.android R class, not this module's R.
      id = ru.lorvabex.evotor.restaurant.android.R.id.textDiscount;
      TextView textDiscount = ViewBindings.findChildViewById(rootView, id);
      if (textDiscount == null) {
        break missingId;
      }

      return new LayoutDiscountOrderBinding((LinearLayout) rootView, textDiscount);
    }
    // This point is reached only on a failed lookup. getResourceName turns the numeric ID into a
    // readable name such as package:id/textDiscount for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
