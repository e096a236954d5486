/*
 * Binds the view_coincidence_bottom layout. Its ConstraintLayout root holds two divider views, a
 * margin EditText, two arrow ImageButtons, two LinearLayouts and a Spinner. inflate builds the
 * layout and delegates to bind. bind takes the root as bottomPointer, then finds the other
 * children by id in a fixed order. It either returns a binding with every field set, or throws a
 * NullPointerException naming the first id it could not find.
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

public final class ViewCoincidenceBottomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the root ConstraintLayout itself, the same object that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout bottomPointer;

  @NonNull
  public final View dividerBottom;

  @NonNull
  public final View dividerTop;

  @NonNull
  public final EditText editTextMargin;

  @NonNull
  public final ImageButton imageButtonArrowBottom;

  @NonNull
  public final ImageButton imageButtonArrowTop;

  /**
   * Filled from the resource id layout, not from an id matching the field name.
   */
  @NonNull
  public final LinearLayout layout_2;

  @NonNull
  public final LinearLayout layoutBottom;

  @NonNull
  public final Spinner spinnerIds;

  private ViewCoincidenceBottomBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomPointer, @NonNull View dividerBottom,
      @NonNull View dividerTop, @NonNull EditText editTextMargin,
      @NonNull ImageButton imageButtonArrowBottom, @NonNull ImageButton imageButtonArrowTop,
      @NonNull LinearLayout layout_2, @NonNull LinearLayout layoutBottom,
      @NonNull Spinner spinnerIds) {
    this.rootView = rootView;
    this.bottomPointer = bottomPointer;
    this.dividerBottom = dividerBottom;
    this.dividerTop = dividerTop;
    this.editTextMargin = editTextMargin;
    this.imageButtonArrowBottom = imageButtonArrowBottom;
    this.imageButtonArrowTop = imageButtonArrowTop;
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
  public static ViewCoincidenceBottomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCoincidenceBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout params only; the view is attached by hand below when attachToParent
    // is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.view_coincidence_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCoincidenceBottomBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id, so a break leaves id on the failed view. The order is
    // dividerBottom, dividerTop, editTextMargin, the bottom arrow, the top arrow, layout,
    // layoutBottom, then spinnerIds. If editTextMargin is missing, the message names
    // editTextMargin, and the arrows are never searched.
    missingId: {
      // bottomPointer is just the root cast to ConstraintLayout, done before any lookup, so a root
      // of another type throws ClassCastException before any id is checked.
      ConstraintLayout bottomPointer = (ConstraintLayout) rootView;

      id = R.id.dividerBottom;
      View dividerBottom = ViewBindings.findChildViewById(rootView, id);
      if (dividerBottom == null) {
        break missingId;
      }

      id = R.id.dividerTop;
      View dividerTop = ViewBindings.findChildViewById(rootView, id);
      if (dividerTop == null) {
        break missingId;
      }

      id = R.id.editTextMargin;
      EditText editTextMargin = ViewBindings.findChildViewById(rootView, id);
      if (editTextMargin == null) {
        break missingId;
      }

      id = R.id.imageButtonArrowBottom;
      ImageButton imageButtonArrowBottom = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonArrowBottom == null) {
        break missingId;
      }

      id = R.id.imageButtonArrowTop;
      ImageButton imageButtonArrowTop = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonArrowTop == null) {
        break missingId;
      }

      // The id layout feeds the field layout_2.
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

      // The same root object is passed twice, as rootView and as bottomPointer.
      return new ViewCoincidenceBottomBinding((ConstraintLayout) rootView, bottomPointer,
          dividerBottom, dividerTop, editTextMargin, imageButtonArrowBottom, imageButtonArrowTop,
          layout_2, layoutBottom, spinnerIds);
    }
    // getResourceName gives the package:type/entry form of whichever id was last assigned before
    // the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
