/*
 * Holds typed references to the views of the fragment_advanced_settings layout. That layout is a
 * ScrollView root with a button, an image, a switch and a text view. Callers get an instance from
 * inflate, which builds the layout and hands its root to bind, or they call bind directly on a
 * root that is already inflated. bind looks up each required child by ID in a fixed order. If any
 * is absent it throws a NullPointerException naming the first missing ID, so a returned binding
 * never holds a null field.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentAdvancedSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonGenerateMobileQR;

  @NonNull
  public final ImageView imageMobileQR;

  @NonNull
  public final SwitchCompat switchRequirePinMobile;

  @NonNull
  public final TextView textMobileError;

  /**
   * Private, so the only way to get an instance is through bind, after every view has been found.
   */
  private FragmentAdvancedSettingsBinding(@NonNull ScrollView rootView,
      @NonNull Button buttonGenerateMobileQR, @NonNull ImageView imageMobileQR,
      @NonNull SwitchCompat switchRequirePinMobile, @NonNull TextView textMobileError) {
    this.rootView = rootView;
    this.buttonGenerateMobileQR = buttonGenerateMobileQR;
    this.imageMobileQR = imageMobileQR;
    this.switchRequirePinMobile = switchRequirePinMobile;
    this.textMobileError = textMobileError;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the root gets no layout params from a parent and
    // stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // parent, which is what bind needs. Attaching is done by hand with addView, and that requires
    // a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_advanced_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdvancedSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID in id before the lookup, so breaking out of this block leaves id
    // holding the view that was missing. For example, if the button is found but the image is not,
    // the message names the image's ID.
    missingId: {
      id = ru.lorvabex.evotor.restaurant.android.R.id.buttonGenerateMobileQR;
      Button buttonGenerateMobileQR = ViewBindings.findChildViewById(rootView, id);
      if (buttonGenerateMobileQR == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.imageMobileQR;
      ImageView imageMobileQR = ViewBindings.findChildViewById(rootView, id);
      if (imageMobileQR == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_require_pin_mobile;
      SwitchCompat switchRequirePinMobile = ViewBindings.findChildViewById(rootView, id);
      if (switchRequirePinMobile == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.textMobileError;
      TextView textMobileError = ViewBindings.findChildViewById(rootView, id);
      if (textMobileError == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root given to bind is not a ScrollView.
      return new FragmentAdvancedSettingsBinding((ScrollView) rootView, buttonGenerateMobileQR,
          imageMobileQR, switchRequirePinMobile, textMobileError);
    }
    // Turns the numeric ID into its resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
