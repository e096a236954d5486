/*
 * Wraps a table button inflated from table_button: a LinearLayout root holding a single TextView.
 * The inflate overloads and a direct bind call all end in the same check of that one child,
 * followed by a cast of the root.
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

public final class TableButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Non-null once constructed, because bind throws before the constructor runs when the text view
   * is missing.
   */
  @NonNull
  public final TextView tableTextBtn;

  private TableButtonBinding(@NonNull LinearLayout rootView, @NonNull TextView tableTextBtn) {
    this.rootView = rootView;
    this.tableTextBtn = tableTextBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TableButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TableButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout comes from this module's R.layout, while bind reads the child ID from another R
    // class. The two must refer to the same child for bind to succeed.
    View root = inflater.inflate(R.layout.table_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TableButtonBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // This ID is read from the ru.lorvabex.evotor.restaurant.android R class, not this module's R.
      id = ru.lorvabex.evotor.restaurant.android.R.id.table_text_btn;
      TextView tableTextBtn = ViewBindings.findChildViewById(rootView, id);
      if (tableTextBtn == null) {
        break missingId;
      }

      return new TableButtonBinding((LinearLayout) rootView, tableTextBtn);
    }
    // The numeric ID is turned back into its resource name only here, on failure, to make the
    // exception readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
