/*
 * Binds the include_voice_order_submit_button layout, whose content is one MaterialButton. bind
 * performs no lookup by id: it casts the view it is given and keeps that same object as both the
 * root and buttonSubmit, so getRoot() and buttonSubmit are interchangeable.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import ru.lorvabex.evotor.restaurant.R;

public final class IncludeVoiceOrderSubmitButtonBinding implements ViewBinding {
    @NonNull
    private final MaterialButton rootView;

    @NonNull
    public final MaterialButton buttonSubmit;

    private IncludeVoiceOrderSubmitButtonBinding(
            @NonNull MaterialButton rootView,
            @NonNull MaterialButton buttonSubmit) {
        this.rootView = rootView;
        this.buttonSubmit = buttonSubmit;
    }

    @Override
    @NonNull
    public MaterialButton getRoot() {
        return rootView;
    }

    @NonNull
    public static IncludeVoiceOrderSubmitButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IncludeVoiceOrderSubmitButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.include_voice_order_submit_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncludeVoiceOrderSubmitButtonBinding bind(@NonNull View rootView) {
        // Needed because casting null would succeed and store a null root. This guard turns a null
        // argument into a NullPointerException with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The whole layout must be a MaterialButton. Any other root class makes this cast throw
        // ClassCastException, and no resource name is reported.
        MaterialButton buttonSubmit = (MaterialButton) rootView;

        return new IncludeVoiceOrderSubmitButtonBinding((MaterialButton) rootView,
                buttonSubmit);
    }
}
