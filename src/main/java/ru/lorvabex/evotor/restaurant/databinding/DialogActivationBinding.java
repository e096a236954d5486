/*
 * Binds R.layout.dialog_activation, a LinearLayout root whose one required child, with id
 * container, is bound as a ContentActivationBinding. Because that bind is nested, a missing
 * container fails here, while a missing code field, button or loading frame inside it fails from
 * ContentActivationBinding.bind with that view's id.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class DialogActivationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ContentActivationBinding container;

  private DialogActivationBinding(@NonNull LinearLayout rootView, @NonNull ContentActivationBinding container) {
    this.rootView = rootView;
    // Access to the code field, start button and loading frame goes through this nested binding.
    this.container = container;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActivationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.container;
      // Kept as a plain View because it is only passed on to ContentActivationBinding.bind, which
      // does its own lookups and the FrameLayout cast.
      View container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }
      // Throws from the nested bind if any of the three content views is missing, before this
      // binding is built.
      ContentActivationBinding binding_container = ContentActivationBinding.bind(container);

      return new DialogActivationBinding((LinearLayout) rootView, binding_container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
