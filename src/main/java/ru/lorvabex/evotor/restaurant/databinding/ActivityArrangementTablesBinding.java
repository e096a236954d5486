/*
 * Holds typed references to the views of R.layout.activity_arrangement_tables: a LinearLayout root
 * with a no-table button, a back button, an image inside a RelativeLayout and a table spinner.
 * Both inflate overloads end in bind, which looks up the five views by id in a fixed order and
 * throws a NullPointerException naming the first id it cannot find. An instance therefore exists
 * only when all five views are present.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class ActivityArrangementTablesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonNoTable;

  @NonNull
  public final ImageButton ibBack;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final RelativeLayout parentImageView;

  @NonNull
  public final Spinner spinnerTables;

  private ActivityArrangementTablesBinding(@NonNull LinearLayout rootView, @NonNull Button buttonNoTable, @NonNull ImageButton ibBack, @NonNull ImageView imageView, @NonNull RelativeLayout parentImageView, @NonNull Spinner spinnerTables) {
    this.rootView = rootView;
    this.buttonNoTable = buttonNoTable;
    this.ibBack = ibBack;
    this.imageView = imageView;
    this.parentImageView = parentImageView;
    this.spinnerTables = spinnerTables;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityArrangementTablesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from a container, and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityArrangementTablesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given, so the parent only supplies
    // layout params; the view is added by hand below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_arrangement_tables, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityArrangementTablesBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of the labeled block with id still holding the id that was
    // searched; reaching the return means every lookup succeeded.
    missingId: {
      id = R.id.buttonNoTable;
      Button buttonNoTable = ViewBindings.findChildViewById(rootView, id);
      if (buttonNoTable == null) {
        break missingId;
      }

      id = R.id.ibBack;
      ImageButton ibBack = ViewBindings.findChildViewById(rootView, id);
      if (ibBack == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.parentImageView;
      RelativeLayout parentImageView = ViewBindings.findChildViewById(rootView, id);
      if (parentImageView == null) {
        break missingId;
      }

      id = R.id.spinnerTables;
      Spinner spinnerTables = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTables == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityArrangementTablesBinding((LinearLayout) rootView, buttonNoTable, ibBack, imageView, parentImageView, spinnerTables);
    }
    // If spinnerTables is absent, the four earlier lookups succeed, id still holds
    // R.id.spinnerTables, and getResourceName turns it into its package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
