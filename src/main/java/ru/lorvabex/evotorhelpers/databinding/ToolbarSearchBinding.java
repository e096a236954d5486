/*
 * Binds the toolbar_search layout: a LinearLayout root holding a FrameLayout clear button and an
 * EditText filter field. inflate builds the layout and passes it to bind. bind looks up the two
 * children by id and exposes the root a second time as toolbarSearch. If either child is absent,
 * bind throws a NullPointerException naming its id.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ToolbarSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout buttonClearSearch;

  @NonNull
  public final EditText etFilter;

  @NonNull
  public final LinearLayout toolbarSearch;

  private ToolbarSearchBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout buttonClearSearch, @NonNull EditText etFilter,
      @NonNull LinearLayout toolbarSearch) {
    this.rootView = rootView;
    this.buttonClearSearch = buttonClearSearch;
    this.etFilter = etFilter;
    this.toolbarSearch = toolbarSearch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but false gives the root parent-derived layout params; the explicit
    // addView below attaches it, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.toolbar_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarSearchBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, clear button then filter field, so a break leaves id on the
    // view that was not found.
    missingId: {
      id = R.id.buttonClearSearch;
      FrameLayout buttonClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (buttonClearSearch == null) {
        break missingId;
      }

      // The field etFilter is read from the resource id et_filter.
      id = R.id.et_filter;
      EditText etFilter = ViewBindings.findChildViewById(rootView, id);
      if (etFilter == null) {
        break missingId;
      }

      // toolbarSearch is the root itself rather than a looked-up child, so it needs no id check
      // and is the same object that getRoot returns.
      LinearLayout toolbarSearch = (LinearLayout) rootView;

      return new ToolbarSearchBinding((LinearLayout) rootView, buttonClearSearch, etFilter,
          toolbarSearch);
    }
    // Reached only by a break; getResourceName gives the package:type/entry name of the missing
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
