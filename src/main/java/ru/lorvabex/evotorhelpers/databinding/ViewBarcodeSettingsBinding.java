/*
 * Holds the single Spinner of the view_barcode_settings layout, whose root is a LinearLayout. The
 * inflate overloads create the layout and pass it to bind. bind returns a binding once the spinner
 * is found by id, or throws a NullPointerException that names the missing id.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ViewBarcodeSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner spinnerBarcodeFormat;

  private ViewBarcodeSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner spinnerBarcodeFormat) {
    this.rootView = rootView;
    this.spinnerBarcodeFormat = spinnerBarcodeFormat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBarcodeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBarcodeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the inflater from attaching the view while still letting parent shape its layout
    // params; the attach step follows and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_barcode_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBarcodeSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before the search so that the code after this block can name the view that
    // failed.
    missingId: {
      id = R.id.spinnerBarcodeFormat;
      Spinner spinnerBarcodeFormat = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBarcodeFormat == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ViewBarcodeSettingsBinding((LinearLayout) rootView, spinnerBarcodeFormat);
    }
    // Only reached when spinnerBarcodeFormat was not found under the root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
