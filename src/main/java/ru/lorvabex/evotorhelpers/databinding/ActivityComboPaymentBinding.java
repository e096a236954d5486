/*
 * Wraps the activity_combo_payment layout, whose root is a FragmentContainerView also exposed as
 * fragmentContainer. bind does no child lookups, so it fails only on a null view or a root of
 * another type.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import ru.lorvabex.evotorhelpers.R;

public final class ActivityComboPaymentBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  private ActivityComboPaymentBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityComboPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComboPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_combo_payment, parent, false);
    // Attached by hand after inflating unattached, so bind gets the inflated view itself.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComboPaymentBinding bind(@NonNull View rootView) {
    // Casting null would succeed and leave null fields, so a null argument is rejected here with
    // the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Same object as the root, so both fields always refer to one view.
    FragmentContainerView fragmentContainer = (FragmentContainerView) rootView;

    return new ActivityComboPaymentBinding((FragmentContainerView) rootView, fragmentContainer);
  }
}
