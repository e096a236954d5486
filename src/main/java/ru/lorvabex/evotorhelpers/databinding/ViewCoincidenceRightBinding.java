/*
 * Binds the view_coincidence_right layout. Its ConstraintLayout root holds left and right divider
 * views, a margin EditText, left and right arrow ImageButtons, two LinearLayouts and a Spinner.
 * inflate builds the layout and hands it to bind. bind finds each child by id and also exposes the
 * root itself as rightPointer. It returns the binding when every lookup succeeds, or throws a
 * NullPointerException naming the first id that was not found.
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

public final class ViewCoincidenceRightBinding implements ViewBinding {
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
   * Filled from the resource id layout, not from an id named after the field.
   */
  @NonNull
  public final LinearLayout layout_2;

  @NonNull
  public final LinearLayout layoutBottom;

  /**
   * Refers to the root ConstraintLayout itself, the same object that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rightPointer;

  @NonNull
  public final Spinner spinnerIds;

  private ViewCoincidenceRightBinding(@NonNull ConstraintLayout rootView, @NonNull View dividerLeft,
      @NonNull View dividerRight, @NonNull EditText editTextMargin,
      @NonNull ImageButton imageButtonArrowLeft, @NonNull ImageButton imageButtonArrowRight,
      @NonNull LinearLayout layout_2, @NonNull LinearLayout layoutBottom,
      @NonNull ConstraintLayout rightPointer, @NonNull Spinner spinnerIds) {
    this.rootView = rootView;
    this.dividerLeft = dividerLeft;
    this.dividerRight = dividerRight;
    this.editTextMargin = editTextMargin;
    this.imageButtonArrowLeft = imageButtonArrowLeft;
    this.imageButtonArrowRight = imageButtonArrowRight;
    this.layout_2 = layout_2;
    this.layoutBottom = layoutBottom;
    this.rightPointer = rightPointer;
    this.spinnerIds = spinnerIds;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCoincidenceRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCoincidenceRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here; attaching follows explicitly when requested, and
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.view_coincidence_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCoincidenceRightBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its id first, so a break leaves id on the failed view. The order is
    // dividerLeft, dividerRight, editTextMargin, the left arrow, the right arrow, layout,
    // layoutBottom, then spinnerIds.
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

      // The id layout supplies the field layout_2.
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

      // rightPointer is the root cast to ConstraintLayout, placed between the layoutBottom and
      // spinnerIds lookups. A root of another type therefore throws ClassCastException only after
      // the first seven lookups succeed.
      ConstraintLayout rightPointer = (ConstraintLayout) rootView;

      id = R.id.spinnerIds;
      Spinner spinnerIds = ViewBindings.findChildViewById(rootView, id);
      if (spinnerIds == null) {
        break missingId;
      }

      // The same root object is passed twice, as rootView and as rightPointer.
      return new ViewCoincidenceRightBinding((ConstraintLayout) rootView, dividerLeft, dividerRight,
          editTextMargin, imageButtonArrowLeft, imageButtonArrowRight, layout_2, layoutBottom,
          rightPointer, spinnerIds);
    }
    // Reached only by a break, so id still holds the lookup that returned null; getResourceName
    // renders it as package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
