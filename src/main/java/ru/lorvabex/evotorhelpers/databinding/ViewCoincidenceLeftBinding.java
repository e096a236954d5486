/*
 * Binds the view_coincidence_left layout. Its ConstraintLayout root holds left and right divider
 * views, a margin EditText, left and right arrow ImageButtons, two LinearLayouts and a Spinner.
 * inflate creates the layout and passes it to bind. bind looks up all eight children by id in a
 * fixed order. It returns a binding only when every one is found, and otherwise throws a
 * NullPointerException naming the first missing id. Unlike the bottom and right variants, no field
 * refers back to the root.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ViewCoincidenceLeftBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View dividerLeft;

  @NonNull
  public final View dividerRight;

  @NonNull
  public final EditText editTextMargin;

  @NonNull
  public final ImageButton imageButtonArrowLeft;

  @NonNull
  public final ImageButton imageButtonArrowRight;

  /**
   * Filled from the resource id layout rather than an id with this field's name.
   */
  @NonNull
  public final LinearLayout layout_2;

  @NonNull
  public final LinearLayout layoutBottom;

  @NonNull
  public final Spinner spinnerIds;

  private ViewCoincidenceLeftBinding(@NonNull ConstraintLayout rootView,
      @NonNull View dividerLeft, @NonNull View dividerRight, @NonNull EditText editTextMargin,
      @NonNull ImageButton imageButtonArrowLeft, @NonNull ImageButton imageButtonArrowRight,
      @NonNull LinearLayout layout_2, @NonNull LinearLayout layoutBottom,
      @NonNull Spinner spinnerIds) {
    this.rootView = rootView;
    this.dividerLeft = dividerLeft;
    this.dividerRight = dividerRight;
    this.editTextMargin = editTextMargin;
    this.imageButtonArrowLeft = imageButtonArrowLeft;
    this.imageButtonArrowRight = imageButtonArrowRight;
    this.layout_2 = layout_2;
    this.layoutBottom = layoutBottom;
    this.spinnerIds = spinnerIds;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCoincidenceLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCoincidenceLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params only; when attachToParent is true the view is added explicitly
    // below, which requires a non-null parent.
    View root = inflater.inflate(R.layout.view_coincidence_left, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCoincidenceLeftBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every search, so after a break it identifies the first absent view. The
    // order is dividerLeft, dividerRight, editTextMargin, the left arrow, the right arrow, layout,
    // layoutBottom, then spinnerIds. A missing dividerRight, for instance, stops the search before
    // editTextMargin is looked up.
    missingId: {
      id = R.id.dividerLeft;
      View dividerLeft = ViewBindings.findChildViewById(rootView, id);
      if (dividerLeft == null) {
        break missingId;
      }

      id = R.id.dividerRight;
      View dividerRight = ViewBindings.findChildViewById(rootView, id);
      if (dividerRight == null) {
        break missingId;
      }

      id = R.id.editTextMargin;
      EditText editTextMargin = ViewBindings.findChildViewById(rootView, id);
      if (editTextMargin == null) {
        break missingId;
      }

      id = R.id.imageButtonArrowLeft;
      ImageButton imageButtonArrowLeft = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonArrowLeft == null) {
        break missingId;
      }

      id = R.id.imageButtonArrowRight;
      ImageButton imageButtonArrowRight = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonArrowRight == null) {
        break missingId;
      }

      // The id layout is bound to the field layout_2.
      id = R.id.layout;
      LinearLayout layout_2 = ViewBindings.findChildViewById(rootView, id);
      if (layout_2 == null) {
        break missingId;
      }

      id = R.id.layoutBottom;
      LinearLayout layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }

      id = R.id.spinnerIds;
      Spinner spinnerIds = ViewBindings.findChildViewById(rootView, id);
      if (spinnerIds == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; the cast here is the only type check on it, and it
      // runs only after all eight lookups succeed.
      return new ViewCoincidenceLeftBinding((ConstraintLayout) rootView, dividerLeft, dividerRight,
          editTextMargin, imageButtonArrowLeft, imageButtonArrowRight, layout_2, layoutBottom,
          spinnerIds);
    }
    // Turns the id of the failed lookup into its package:type/entry name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
