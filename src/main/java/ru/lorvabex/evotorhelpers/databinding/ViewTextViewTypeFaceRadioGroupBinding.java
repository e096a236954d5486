/*
 * Wraps the view_text_view_type_face_radio_group layout, whose root is a GridLayout holding five
 * typeface radio buttons, in typed final fields. inflate inflates the layout and hands the root to
 * bind. bind checks each button by id in turn and either returns a fully filled binding or throws,
 * naming the first missing id.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ViewTextViewTypeFaceRadioGroupBinding implements ViewBinding {
  /**
   * bind casts its argument to GridLayout, so a layout whose root is another type fails with
   * ClassCastException.
   */
  @NonNull
  private final GridLayout rootView;

  @NonNull
  public final RadioButton radioButtonTypeFaceBold;

  @NonNull
  public final RadioButton radioButtonTypeFaceDefault;

  @NonNull
  public final RadioButton radioButtonTypeFaceMonoSpace;

  @NonNull
  public final RadioButton radioButtonTypeFaceSansSerif;

  @NonNull
  public final RadioButton radioButtonTypeFaceSerif;

  /**
   * Only bind calls this, after confirming that all five buttons exist.
   */
  private ViewTextViewTypeFaceRadioGroupBinding(@NonNull GridLayout rootView,
      @NonNull RadioButton radioButtonTypeFaceBold,
      @NonNull RadioButton radioButtonTypeFaceDefault,
      @NonNull RadioButton radioButtonTypeFaceMonoSpace,
      @NonNull RadioButton radioButtonTypeFaceSansSerif,
      @NonNull RadioButton radioButtonTypeFaceSerif) {
    this.rootView = rootView;
    this.radioButtonTypeFaceBold = radioButtonTypeFaceBold;
    this.radioButtonTypeFaceDefault = radioButtonTypeFaceDefault;
    this.radioButtonTypeFaceMonoSpace = radioButtonTypeFaceMonoSpace;
    this.radioButtonTypeFaceSansSerif = radioButtonTypeFaceSansSerif;
    this.radioButtonTypeFaceSerif = radioButtonTypeFaceSerif;
  }

  @Override
  @NonNull
  public GridLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTextViewTypeFaceRadioGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTextViewTypeFaceRadioGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater, so the root is added manually below. A null
    // parent combined with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.view_text_view_type_face_radio_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTextViewTypeFaceRadioGroupBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out with id still naming that view. The lookup order (bold, default,
    // monospace, sans-serif, serif) decides which id is reported when more than one is missing.
    missingId: {
      id = R.id.radioButtonTypeFaceBold;
      RadioButton radioButtonTypeFaceBold = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonTypeFaceBold == null) {
        break missingId;
      }

      id = R.id.radioButtonTypeFaceDefault;
      RadioButton radioButtonTypeFaceDefault = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonTypeFaceDefault == null) {
        break missingId;
      }

      id = R.id.radioButtonTypeFaceMonoSpace;
      RadioButton radioButtonTypeFaceMonoSpace = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonTypeFaceMonoSpace == null) {
        break missingId;
      }

      id = R.id.radioButtonTypeFaceSansSerif;
      RadioButton radioButtonTypeFaceSansSerif = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonTypeFaceSansSerif == null) {
        break missingId;
      }

      id = R.id.radioButtonTypeFaceSerif;
      RadioButton radioButtonTypeFaceSerif = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonTypeFaceSerif == null) {
        break missingId;
      }

      // Reached only when all five radio buttons were found.
      return new ViewTextViewTypeFaceRadioGroupBinding((GridLayout) rootView,
          radioButtonTypeFaceBold, radioButtonTypeFaceDefault, radioButtonTypeFaceMonoSpace,
          radioButtonTypeFaceSansSerif, radioButtonTypeFaceSerif);
    }
    // The numeric id is turned into its resource name, such as "…:id/radioButtonTypeFaceSerif",
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
