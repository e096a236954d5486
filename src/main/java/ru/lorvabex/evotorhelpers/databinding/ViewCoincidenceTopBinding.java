/*
 * Gives typed access to the child views of the view_coincidence_top layout, whose root must be a
 * ConstraintLayout. Both inflate overloads build the view tree and pass its root to bind, and
 * callers that already hold an inflated tree can call bind directly. bind looks up the eight
 * required children one by one in a fixed order. It calls the private constructor only when every
 * lookup succeeds, and the first child not found ends the search with a NullPointerException
 * naming its resource ID.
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

public final class ViewCoincidenceTopBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Each public view field is final and set once by the constructor, so the binding keeps
     * pointing at the views found during bind.
     */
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
     * Filled from the view whose ID is R.id.layout, not from an ID matching the field name.
     */
    @NonNull
    public final LinearLayout layout_2;

    @NonNull
    public final LinearLayout layoutBottom;

    @NonNull
    public final Spinner spinnerIds;

    /**
     * Private, so instances come only from bind, which has already checked that every argument is
     * non-null.
     */
    private ViewCoincidenceTopBinding(@NonNull ConstraintLayout rootView, @NonNull View dividerBottom,
            @NonNull View dividerTop, @NonNull EditText editTextMargin,
            @NonNull ImageButton imageButtonArrowBottom, @NonNull ImageButton imageButtonArrowTop,
            @NonNull LinearLayout layout_2, @NonNull LinearLayout layoutBottom,
            @NonNull Spinner spinnerIds) {
        this.rootView = rootView;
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
    public static ViewCoincidenceTopBinding inflate(@NonNull LayoutInflater inflater) {
        // The result is not added to any view; the caller must place getRoot() in a container to
        // show it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewCoincidenceTopBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes the call return the layout's own root rather
        // than the parent, and a non-null parent still supplies layout parameters for that root.
        View root = inflater.inflate(R.layout.view_coincidence_top, parent, false);
        // attachToParent true requires a non-null parent, because addView is then called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewCoincidenceTopBinding bind(@NonNull View rootView) {
        // id holds the view being looked up so a missing one can be named in the error.
        int id;
        // Each failed lookup breaks out of this labeled block, which skips the return and falls
        // through to the error path with id still holding the ID of the view not found.
        missingId: {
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

            // The cast throws ClassCastException if rootView is not a ConstraintLayout, for
            // example when bind is handed the root of a different layout.
            return new ViewCoincidenceTopBinding((ConstraintLayout) rootView, dividerBottom,
                    dividerTop, editTextMargin, imageButtonArrowBottom, imageButtonArrowTop,
                    layout_2, layoutBottom, spinnerIds);
        }
        // Turns the numeric id into its full resource name in package:id/name form, so the message
        // names the view that could not be found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
