/*
 * Binds the buttonSelectImage button and the imagePreview image of the view_image_settings layout,
 * whose root must be a LinearLayout, to typed fields. Each inflate overload produces the tree and
 * ends in bind. bind finds buttonSelectImage and then imagePreview, and either builds the binding
 * or throws a NullPointerException naming the first view it could not find.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ViewImageSettingsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonSelectImage;

    @NonNull
    public final ImageView imagePreview;

    /**
     * Private, so bind is the only path that supplies the views.
     */
    private ViewImageSettingsBinding(@NonNull LinearLayout rootView,
            @NonNull Button buttonSelectImage, @NonNull ImageView imagePreview) {
        this.rootView = rootView;
        this.buttonSelectImage = buttonSelectImage;
        this.imagePreview = imagePreview;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewImageSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // The inflated tree is left detached, so the caller decides where getRoot() goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewImageSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false returns the layout root. parent may be null unless attachToParent is true,
        // because addView is then called on it below.
        View root = inflater.inflate(R.layout.view_image_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewImageSettingsBinding bind(@NonNull View rootView) {
        // id holds the view being looked up so a missing one can be named in the error.
        int id;
        missingId: {
            id = R.id.buttonSelectImage;
            Button buttonSelectImage = ViewBindings.findChildViewById(rootView, id);
            if (buttonSelectImage == null) {
                break missingId;
            }

            id = R.id.imagePreview;
            ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
            if (imagePreview == null) {
                break missingId;
            }

            // Only reached when both views exist; a root that is not a LinearLayout makes the cast
            // throw ClassCastException.
            return new ViewImageSettingsBinding((LinearLayout) rootView, buttonSelectImage,
                    imagePreview);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
