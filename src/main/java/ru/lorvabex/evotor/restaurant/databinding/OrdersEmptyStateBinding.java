/*
 * Binds the empty-orders placeholder from orders_empty_state: an image, a headline text and a
 * description text inside a ConstraintLayout root. The inflate overloads inflate the layout,
 * attach it if asked, and pass the root to bind. bind checks the three children in a fixed order
 * (descriptionTv, image_file, then text_no_order) and stops at the first missing one. The same
 * root view is exposed twice, through getRoot and through emptyStateLayout.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class OrdersEmptyStateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView descriptionTv;

  /**
   * Refers to the same object as rootView, not to a separate child.
   */
  @NonNull
  public final ConstraintLayout emptyStateLayout;

  @NonNull
  public final ImageView imageFile;

  @NonNull
  public final TextView textNoOrder;

  private OrdersEmptyStateBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView descriptionTv, @NonNull ConstraintLayout emptyStateLayout,
      @NonNull ImageView imageFile, @NonNull TextView textNoOrder) {
    this.rootView = rootView;
    this.descriptionTv = descriptionTv;
    this.emptyStateLayout = emptyStateLayout;
    this.imageFile = imageFile;
    this.textNoOrder = textNoOrder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrdersEmptyStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrdersEmptyStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.orders_empty_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrdersEmptyStateBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // descriptionTv and text_no_order come from the ru.lorvabex.evotor.restaurant.android R class,
      // while image_file comes from this module's R.
      id = ru.lorvabex.evotor.restaurant.android.R.id.descriptionTv;
      TextView descriptionTv = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTv == null) {
        break missingId;
      }

      // The root itself serves as emptyStateLayout, so it is cast rather than searched for.
      // findChildViewById looks only below the root and would not find it.
      ConstraintLayout emptyStateLayout = (ConstraintLayout) rootView;

      id = R.id.image_file;
      ImageView imageFile = ViewBindings.findChildViewById(rootView, id);
      if (imageFile == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.text_no_order;
      TextView textNoOrder = ViewBindings.findChildViewById(rootView, id);
      if (textNoOrder == null) {
        break missingId;
      }

      return new OrdersEmptyStateBinding((ConstraintLayout) rootView, descriptionTv,
          emptyStateLayout, imageFile, textNoOrder);
    }
    // Example: a layout without text_no_order passes the first two checks, so id holds that
    // entry's value and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
