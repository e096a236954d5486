/*
 * Wraps the row_divider_dot layout, which exposes only its root view. The inflate overloads
 * inflate the layout detached, attach it to the parent only when attachToParent is true, and
 * finish in bind, which rejects a null root.
 */
package ru.lorvabex.helpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.lorvabex.helpers.R;

/**
 * row_divider_dot has no views with an ID; the binding holds only its root View.
 */
public final class RowDividerDotBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private RowDividerDotBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static RowDividerDotBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_ attributes from the XML do not produce layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowDividerDotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params here, while attaching is left to the step below.
    View root = inflater.inflate(R.layout.row_divider_dot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowDividerDotBinding bind(@NonNull View rootView) {
    // The annotation does not stop Java callers from passing null, so null is rejected here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new RowDividerDotBinding(rootView);
  }
}
