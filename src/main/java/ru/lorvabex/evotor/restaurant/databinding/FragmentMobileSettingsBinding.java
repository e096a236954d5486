/*
 * Binds the fragment_mobile_settings layout to typed fields; its root is a ConstraintLayout
 * holding one button and three text views. inflate produces the view tree and delegates to bind.
 * bind resolves the four children by ID in declaration order and throws a NullPointerException
 * naming the first one it cannot find, so a returned binding has all four fields set.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentMobileSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button activitateBtn;

  @NonNull
  public final TextView qrStatusTv;

  @NonNull
  public final TextView textHeaderActivation;

  @NonNull
  public final TextView textView6;

  /**
   * Private, so instances come only from bind, after all four views have been found.
   */
  private FragmentMobileSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button activitateBtn, @NonNull TextView qrStatusTv,
      @NonNull TextView textHeaderActivation, @NonNull TextView textView6) {
    this.rootView = rootView;
    this.activitateBtn = activitateBtn;
    this.qrStatusTv = qrStatusTv;
    this.textHeaderActivation = textHeaderActivation;
    this.textView6 = textView6;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMobileSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the caller is responsible for placing the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMobileSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the result is the ConstraintLayout itself, which bind expects. A
    // true attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_mobile_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMobileSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each lookup lets the code after the block report the missing view. For
    // example, when only textView6 is absent, the first three lookups succeed, id holds
    // textView6's ID and the message names it.
    missingId: {
      id = R.id.activitate_btn;
      Button activitateBtn = ViewBindings.findChildViewById(rootView, id);
      if (activitateBtn == null) {
        break missingId;
      }

      id = R.id.qr_status_tv;
      TextView qrStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (qrStatusTv == null) {
        break missingId;
      }

      id = R.id.textHeaderActivation;
      TextView textHeaderActivation = ViewBindings.findChildViewById(rootView, id);
      if (textHeaderActivation == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentMobileSettingsBinding((ConstraintLayout) rootView, activitateBtn,
          qrStatusTv, textHeaderActivation, textView6);
    }
    // Converts the ID left in id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
