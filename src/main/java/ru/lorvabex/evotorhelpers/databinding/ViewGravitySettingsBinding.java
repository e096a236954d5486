/*
 * Binds the two spinners of the view_gravity_settings layout, whose root must be a LinearLayout,
 * to typed fields. inflate builds the tree and delegates to bind. bind looks up spinnerHorizontal
 * and then spinnerVertical, and throws a NullPointerException naming the first one it cannot find.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ViewGravitySettingsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Spinner spinnerHorizontal;

    @NonNull
    public final Spinner spinnerVertical;

    /**
     * Only reached from bind, so both spinners are known to be non-null.
     */
    private ViewGravitySettingsBinding(@NonNull LinearLayout rootView,
            @NonNull Spinner spinnerHorizontal, @NonNull Spinner spinnerVertical) {
        this.rootView = rootView;
        this.spinnerHorizontal = spinnerHorizontal;
        this.spinnerVertical = spinnerVertical;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewGravitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewGravitySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching returns the layout root itself; any attachment happens on
        // the next line and then requires a non-null parent.
        View root = inflater.inflate(R.layout.view_gravity_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewGravitySettingsBinding bind(@NonNull View rootView) {
        // id holds the view being looked up so a missing one can be named in the error.
        int id;
        // If spinnerHorizontal is not found the lookups stop there, so the error names it even
        // when spinnerVertical is also absent.
        missingId: {
            id = R.id.spinnerHorizontal;
            Spinner spinnerHorizontal = ViewBindings.findChildViewById(rootView, id);
            if (spinnerHorizontal == null) {
                break missingId;
            }

            id = R.id.spinnerVertical;
            Spinner spinnerVertical = ViewBindings.findChildViewById(rootView, id);
            if (spinnerVertical == null) {
                break missingId;
            }

            // Throws ClassCastException if rootView is not a LinearLayout.
            return new ViewGravitySettingsBinding((LinearLayout) rootView, spinnerHorizontal,
                    spinnerVertical);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
