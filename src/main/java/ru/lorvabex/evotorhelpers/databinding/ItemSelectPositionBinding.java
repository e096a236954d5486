/*
 * Keeps a reference to the one TextView of the item_select_position layout, whose root is a
 * LinearLayout. The inflate overloads build the layout and hand it to bind. bind finds the text
 * view by id and returns the binding, or throws a NullPointerException that carries the id's
 * resource name when the view is absent.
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

public final class ItemSelectPositionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView productNameTextView;

  private ItemSelectPositionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView productNameTextView) {
    this.rootView = rootView;
    this.productNameTextView = productNameTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSelectPositionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSelectPositionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed here so that parent only supplies layout params; attaching is done
    // explicitly below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_select_position, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSelectPositionBinding bind(@NonNull View rootView) {
    int id;
    // id is set before the lookup so that the code after this labeled block can report which view
    // was missing.
    missingId: {
      id = R.id.productNameTextView;
      TextView productNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (productNameTextView == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws before any binding is returned.
      return new ItemSelectPositionBinding((LinearLayout) rootView, productNameTextView);
    }
    // Reached only through the break, with id still holding productNameTextView's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
