/*
 * Binds the custom layout settings view: inflate builds the tree from
 * fragment_custom_layout_settings, and bind finds a button and a sample image under a LinearLayout
 * root. It returns them in an immutable holder. Both views are required, so bind either returns a
 * full holder or throws.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class FragmentCustomLayoutSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonChangeLayout;

  @NonNull
  public final ImageView imageSample;

  private FragmentCustomLayoutSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonChangeLayout, @NonNull ImageView imageSample) {
    this.rootView = rootView;
    this.buttonChangeLayout = buttonChangeLayout;
    this.imageSample = imageSample;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCustomLayoutSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCustomLayoutSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Setting attach to false returns the inflated root itself for bind. Attaching is done
    // afterwards by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_custom_layout_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCustomLayoutSettingsBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // buttonChangeLayout is checked first. If both views are missing, the message names it and
    // imageSample is never looked up.
    missingId: {
      id = R.id.buttonChangeLayout;
      Button buttonChangeLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonChangeLayout == null) {
        break missingId;
      }

      id = R.id.imageSample;
      ImageView imageSample = ViewBindings.findChildViewById(rootView, id);
      if (imageSample == null) {
        break missingId;
      }

      return new FragmentCustomLayoutSettingsBinding((LinearLayout) rootView, buttonChangeLayout,
          imageSample);
    }
    // The failing id is turned into its resource name, giving a message such as Missing required
    // view with ID: followed by package:id/imageSample.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
