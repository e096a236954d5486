/*
 * Binds a settings form for a layout area: inflate builds the tree from
 * fragment_common_layout_settings. bind fetches six EditTexts for the four edges plus width and
 * height, a size Spinner and two labels, all under a LinearLayout root. The returned holder keeps
 * these as final fields, so a caller reads and writes the form through them without further
 * lookups. Every one of the nine views is required; if any is absent, no holder is built.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class FragmentCommonLayoutSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextBottom;

  @NonNull
  public final EditText editTextHeight;

  @NonNull
  public final EditText editTextLeft;

  @NonNull
  public final EditText editTextRight;

  @NonNull
  public final EditText editTextTop;

  @NonNull
  public final EditText editTextWidth;

  @NonNull
  public final Spinner spinnerSize;

  @NonNull
  public final TextView textViewPositionName;

  @NonNull
  public final TextView textViewSize;

  private FragmentCommonLayoutSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editTextBottom, @NonNull EditText editTextHeight,
      @NonNull EditText editTextLeft, @NonNull EditText editTextRight,
      @NonNull EditText editTextTop, @NonNull EditText editTextWidth, @NonNull Spinner spinnerSize,
      @NonNull TextView textViewPositionName, @NonNull TextView textViewSize) {
    this.rootView = rootView;
    this.editTextBottom = editTextBottom;
    this.editTextHeight = editTextHeight;
    this.editTextLeft = editTextLeft;
    this.editTextRight = editTextRight;
    this.editTextTop = editTextTop;
    this.editTextWidth = editTextWidth;
    this.spinnerSize = spinnerSize;
    this.textViewPositionName = textViewPositionName;
    this.textViewSize = textViewSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCommonLayoutSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCommonLayoutSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while leaving attach set to false makes the inflater return the form's own
    // root, which bind casts to LinearLayout. Adding it afterwards requires parent to be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_common_layout_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCommonLayoutSettingsBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // The nine lookups follow the alphabetical field order, not the on-screen order of the edges.
    // A form missing both editTextTop and editTextBottom therefore reports editTextBottom.
    missingId: {
      id = R.id.editTextBottom;
      EditText editTextBottom = ViewBindings.findChildViewById(rootView, id);
      if (editTextBottom == null) {
        break missingId;
      }

      id = R.id.editTextHeight;
      EditText editTextHeight = ViewBindings.findChildViewById(rootView, id);
      if (editTextHeight == null) {
        break missingId;
      }

      id = R.id.editTextLeft;
      EditText editTextLeft = ViewBindings.findChildViewById(rootView, id);
      if (editTextLeft == null) {
        break missingId;
      }

      id = R.id.editTextRight;
      EditText editTextRight = ViewBindings.findChildViewById(rootView, id);
      if (editTextRight == null) {
        break missingId;
      }

      id = R.id.editTextTop;
      EditText editTextTop = ViewBindings.findChildViewById(rootView, id);
      if (editTextTop == null) {
        break missingId;
      }

      id = R.id.editTextWidth;
      EditText editTextWidth = ViewBindings.findChildViewById(rootView, id);
      if (editTextWidth == null) {
        break missingId;
      }

      // The spinner is looked up like the text fields. Its items and selection are not touched
      // here and are left to the caller.
      id = R.id.spinnerSize;
      Spinner spinnerSize = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSize == null) {
        break missingId;
      }

      id = R.id.textViewPositionName;
      TextView textViewPositionName = ViewBindings.findChildViewById(rootView, id);
      if (textViewPositionName == null) {
        break missingId;
      }

      id = R.id.textViewSize;
      TextView textViewSize = ViewBindings.findChildViewById(rootView, id);
      if (textViewSize == null) {
        break missingId;
      }

      // Reached only after all nine lookups return non-null. The cast to LinearLayout then fails
      // with ClassCastException if the root is another kind of view.
      return new FragmentCommonLayoutSettingsBinding((LinearLayout) rootView, editTextBottom,
          editTextHeight, editTextLeft, editTextRight, editTextTop, editTextWidth, spinnerSize,
          textViewPositionName, textViewSize);
    }
    // id still holds the last value assigned, which is the view that failed. For example, after
    // eight hits and a miss on textViewSize, the message names id/textViewSize.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
