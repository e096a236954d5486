/*
 * Binds the fragment_catalogs_settings layout to typed fields; the layout is a ScrollView root
 * holding two buttons and a table count text view. inflate builds the layout from the inflater and
 * passes its root to bind, and bind may also be called on an existing root. Lookups run in the
 * order the fields are declared. The first missing ID stops the search with a NullPointerException
 * that names it.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentCatalogsSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnOnLineMode;

  @NonNull
  public final Button btnOpenTables;

  @NonNull
  public final TextView tvTableCount;

  private FragmentCatalogsSettingsBinding(@NonNull ScrollView rootView,
      @NonNull Button btnOnLineMode, @NonNull Button btnOpenTables,
      @NonNull TextView tvTableCount) {
    this.rootView = rootView;
    this.btnOnLineMode = btnOnLineMode;
    this.btnOpenTables = btnOpenTables;
    this.tvTableCount = tvTableCount;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCatalogsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCatalogsSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false so the returned view is the layout root, which bind needs;
    // attaching happens separately below. With attachToParent true and a null parent, addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_catalogs_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCatalogsSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so leaving the block early keeps the ID of the view that
    // was not found. For example, if btn_open_tables is absent, btn_on_line_mode has already been
    // found and the error names btn_open_tables.
    missingId: {
      id = ru.lorvabex.evotor.restaurant.android.R.id.btn_on_line_mode;
      Button btnOnLineMode = ViewBindings.findChildViewById(rootView, id);
      if (btnOnLineMode == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.btn_open_tables;
      Button btnOpenTables = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenTables == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.tv_table_count;
      TextView tvTableCount = ViewBindings.findChildViewById(rootView, id);
      if (tvTableCount == null) {
        break missingId;
      }

      // Reached only when all three views were found; the cast fails if the root is not a
      // ScrollView.
      return new FragmentCatalogsSettingsBinding((ScrollView) rootView, btnOnLineMode,
          btnOpenTables, tvTableCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
