/*
 * Wraps the row_space layout, whose root is a Space, in a ViewBinding: both inflate overloads
 * inflate the layout unattached and pass its root to bind, which checks it for null and casts it.
 */
package ru.lorvabex.helpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.lorvabex.helpers.R;

/**
 * row_space has no views with an ID; the binding holds only its root Space.
 */
public final class RowSpaceBinding implements ViewBinding {
  @NonNull
  private final Space rootView;

  private RowSpaceBinding(@NonNull Space rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Space getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSpaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSpaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false, so parent only supplies layout params and
    // addView below does the attaching; passing true with a null parent throws a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.row_space, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSpaceBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not enforced at run time, so a null root is rejected here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a Space fails here with a ClassCastException.
    return new RowSpaceBinding((Space) rootView);
  }
}
