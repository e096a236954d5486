/*
 * Gives typed access to the fragment_check_bear_feature layout: a LinearLayout root containing a
 * description text view, a start button and a second text view. Both inflate overloads end in
 * bind. bind finds each child by ID and builds an instance only when all three exist, otherwise it
 * throws a NullPointerException naming the missing ID.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentCheckBearFeatureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView descriptionTv;

  @NonNull
  public final Button startCheckBtn;

  @NonNull
  public final TextView textView;

  private FragmentCheckBearFeatureBinding(@NonNull LinearLayout rootView,
      @NonNull TextView descriptionTv, @NonNull Button startCheckBtn, @NonNull TextView textView) {
    this.rootView = rootView;
    this.descriptionTv = descriptionTv;
    this.startCheckBtn = startCheckBtn;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCheckBearFeatureBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attaching, so the caller must place the returned
    // root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCheckBearFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so root is the layout itself; a given parent only supplies layout
    // params until addView attaches the root.
    View root = inflater.inflate(R.layout.fragment_check_bear_feature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCheckBearFeatureBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out with id still set to that view's ID, which the code after the block
    // reports. The IDs are checked as description_tv, then start_check_btn, then textView, so only
    // the first missing one is named.
    missingId: {
      id = R.id.description_tv;
      TextView descriptionTv = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTv == null) {
        break missingId;
      }

      id = R.id.start_check_btn;
      Button startCheckBtn = ViewBindings.findChildViewById(rootView, id);
      if (startCheckBtn == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the root is of another type.
      return new FragmentCheckBearFeatureBinding((LinearLayout) rootView, descriptionTv,
          startCheckBtn, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
