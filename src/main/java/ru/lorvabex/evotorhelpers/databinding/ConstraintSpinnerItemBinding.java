/*
 * Wraps a layout whose root is itself a single TextView, so getRoot() and text1 return the same
 * view object.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.lorvabex.evotorhelpers.R;

public final class ConstraintSpinnerItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text1;

  private ConstraintSpinnerItemBinding(@NonNull TextView rootView, @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ConstraintSpinnerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConstraintSpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false only borrows its layout params. attachToParent true
    // with a null parent throws.
    View root = inflater.inflate(R.layout.constraint_spinner_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConstraintSpinnerItemBinding bind(@NonNull View rootView) {
    // The check catches callers that ignore the NonNull annotation and turns a null root into a
    // NullPointerException named rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is done here. A root that is not a TextView fails at this cast with
    // ClassCastException.
    TextView text1 = (TextView) rootView;

    return new ConstraintSpinnerItemBinding((TextView) rootView, text1);
  }
}
