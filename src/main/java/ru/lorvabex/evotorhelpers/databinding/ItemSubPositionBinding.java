/*
 * Binds the item_sub_position layout: a LinearLayout root with a name TextView and a price
 * TextView. inflate builds the layout, optionally adds it to a parent, and delegates to bind. bind
 * finds both text views by id, name first and then price, and throws naming the first one that is
 * absent.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ItemSubPositionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvSubName;

  @NonNull
  public final TextView tvSubPrice;

  private ItemSubPositionBinding(@NonNull LinearLayout rootView, @NonNull TextView tvSubName,
      @NonNull TextView tvSubPrice) {
    this.rootView = rootView;
    this.tvSubName = tvSubName;
    this.tvSubPrice = tvSubPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSubPositionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSubPositionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params at this point; when attachToParent is true the
    // view is added by hand next, so parent must not be null then.
    View root = inflater.inflate(R.layout.item_sub_position, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSubPositionBinding bind(@NonNull View rootView) {
    int id;
    // Because id is reassigned before each search, a break leaves it pointing at the failed view.
    // For example, if tvSubName is found but tvSubPrice is not, the message names tvSubPrice.
    missingId: {
      id = R.id.tvSubName;
      TextView tvSubName = ViewBindings.findChildViewById(rootView, id);
      if (tvSubName == null) {
        break missingId;
      }

      id = R.id.tvSubPrice;
      TextView tvSubPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvSubPrice == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemSubPositionBinding((LinearLayout) rootView, tvSubName, tvSubPrice);
    }
    // Converts the failing numeric id to its package:type/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
