/*
 * Gives typed access to the views of the view_positions_settings layout, whose root must be a
 * FrameLayout: two buttons, a TextView and four ConstraintsView children. The inflate overloads
 * build the tree and pass its root to bind, and bind may also be called on an existing tree. bind
 * looks up all seven views in a fixed order. It throws a NullPointerException naming the first ID
 * not found, and otherwise builds the binding through the private constructor.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;
import ru.lorvabex.evotorhelpers.labelhelpers.views.ConstraintsView;

public final class ViewPositionsSettingsBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button buttonCancel;

    @NonNull
    public final Button buttonSave;

    /**
     * These four fields are typed as ConstraintsView, so each view found must be that class or a
     * subclass; otherwise the assignment from the generic findChildViewById throws
     * ClassCastException at runtime.
     */
    @NonNull
    public final ConstraintsView newConstraintsBottom;

    @NonNull
    public final ConstraintsView newConstraintsLeft;

    @NonNull
    public final ConstraintsView newConstraintsRight;

    @NonNull
    public final ConstraintsView newConstraintsTop;

    @NonNull
    public final TextView textViewPositionName;

    /**
     * Called only from bind, once all seven views have been found.
     */
    private ViewPositionsSettingsBinding(@NonNull FrameLayout rootView,
            @NonNull Button buttonCancel, @NonNull Button buttonSave,
            @NonNull ConstraintsView newConstraintsBottom,
            @NonNull ConstraintsView newConstraintsLeft,
            @NonNull ConstraintsView newConstraintsRight,
            @NonNull ConstraintsView newConstraintsTop, @NonNull TextView textViewPositionName) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonSave = buttonSave;
        this.newConstraintsBottom = newConstraintsBottom;
        this.newConstraintsLeft = newConstraintsLeft;
        this.newConstraintsRight = newConstraintsRight;
        this.newConstraintsTop = newConstraintsTop;
        this.textViewPositionName = textViewPositionName;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewPositionsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Leaves the new tree unattached; use inflate(inflater, parent, true) when it should be
        // added to a container straight away.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewPositionsSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout's own FrameLayout root, and a
        // non-null parent still supplies layout parameters for it.
        View root = inflater.inflate(R.layout.view_positions_settings, parent, false);
        // Requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewPositionsSettingsBinding bind(@NonNull View rootView) {
        // id holds the view being looked up so a missing one can be named in the error.
        int id;
        // The lookups check the two buttons first, then the four ConstraintsView children, then
        // the name label, and a break leaves id naming the view that was absent.
        missingId: {
            id = R.id.buttonCancel;
            Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.buttonSave;
            Button buttonSave = ViewBindings.findChildViewById(rootView, id);
            if (buttonSave == null) {
                break missingId;
            }

            id = R.id.newConstraintsBottom;
            ConstraintsView newConstraintsBottom = ViewBindings.findChildViewById(rootView, id);
            if (newConstraintsBottom == null) {
                break missingId;
            }

            id = R.id.newConstraintsLeft;
            ConstraintsView newConstraintsLeft = ViewBindings.findChildViewById(rootView, id);
            if (newConstraintsLeft == null) {
                break missingId;
            }

            id = R.id.newConstraintsRight;
            ConstraintsView newConstraintsRight = ViewBindings.findChildViewById(rootView, id);
            if (newConstraintsRight == null) {
                break missingId;
            }

            id = R.id.newConstraintsTop;
            ConstraintsView newConstraintsTop = ViewBindings.findChildViewById(rootView, id);
            if (newConstraintsTop == null) {
                break missingId;
            }

            id = R.id.textViewPositionName;
            TextView textViewPositionName = ViewBindings.findChildViewById(rootView, id);
            if (textViewPositionName == null) {
                break missingId;
            }

            // The FrameLayout cast throws ClassCastException if bind is given a root of another
            // type.
            return new ViewPositionsSettingsBinding((FrameLayout) rootView, buttonCancel, buttonSave,
                    newConstraintsBottom, newConstraintsLeft, newConstraintsRight,
                    newConstraintsTop, textViewPositionName);
        }
        // For example, if newConstraintsLeft is not found, id is R.id.newConstraintsLeft here and
        // the message ends with that ID's full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
