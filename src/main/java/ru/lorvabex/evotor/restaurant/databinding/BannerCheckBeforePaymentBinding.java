/*
 * Wraps R.layout.banner_check_before_payment, whose only exposed view is its LinearLayout root. No
 * child is looked up, so bind cannot fail on a missing id, only on a null view or a root of
 * another type.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.lorvabex.evotor.restaurant.R;

public final class BannerCheckBeforePaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private BannerCheckBeforePaymentBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerCheckBeforePaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerCheckBeforePaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.banner_check_before_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerCheckBeforePaymentBinding bind(@NonNull View rootView) {
    // With no children to check, a null rootView is the only failure reported by
    // NullPointerException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout's root is not a LinearLayout.
    return new BannerCheckBeforePaymentBinding((LinearLayout) rootView);
  }
}
