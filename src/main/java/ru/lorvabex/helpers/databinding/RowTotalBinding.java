/*
 * Binds the row_total layout, a LinearLayout root holding the receiptTotalTv text view. Both
 * inflate overloads inflate the layout unattached, attach it by hand if asked, and pass the root
 * to bind. bind looks the text view up by ID and, if it is absent, throws a NullPointerException
 * naming the missing resource.
 */
package ru.lorvabex.helpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.helpers.R;

/**
 * Holds the total text view of row_total, with a LinearLayout root.
 */
public final class RowTotalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView receiptTotalTv;

  private RowTotalBinding(@NonNull LinearLayout rootView, @NonNull TextView receiptTotalTv) {
    this.rootView = rootView;
    this.receiptTotalTv = receiptTotalTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTotalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTotalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_total, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTotalBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets a failed lookup break out to the shared error path below, with id
    // still holding the ID that was not found.
    missingId: {
      id = R.id.receiptTotalTv;
      // findChildViewById searches the root's descendants, so a null result means the inflated
      // layout has no view with this ID.
      TextView receiptTotalTv = ViewBindings.findChildViewById(rootView, id);
      if (receiptTotalTv == null) {
        break missingId;
      }

      return new RowTotalBinding((LinearLayout) rootView, receiptTotalTv);
    }
    // getResourceName turns the numeric ID into its full package:id/name form for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
