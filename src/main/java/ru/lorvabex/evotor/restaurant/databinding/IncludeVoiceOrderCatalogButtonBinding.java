/*
 * Binds the include_voice_order_catalog_button layout, whose whole content is a single
 * MaterialButton. bind does no id lookup: it casts the given view and stores it twice, as the root
 * and as buttonCatalog. Both fields therefore refer to the same object.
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

public final class IncludeVoiceOrderCatalogButtonBinding implements ViewBinding {
    @NonNull
    private final MaterialButton rootView;

    @NonNull
    public final MaterialButton buttonCatalog;

    private IncludeVoiceOrderCatalogButtonBinding(
            @NonNull MaterialButton rootView,
            @NonNull MaterialButton buttonCatalog) {
        this.rootView = rootView;
        this.buttonCatalog = buttonCatalog;
    }

    @Override
    @NonNull
    public MaterialButton getRoot() {
        return rootView;
    }

    @NonNull
    public static IncludeVoiceOrderCatalogButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IncludeVoiceOrderCatalogButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.include_voice_order_catalog_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncludeVoiceOrderCatalogButtonBinding bind(@NonNull View rootView) {
        // Casting null succeeds in Java, so without this guard a null view would pass the cast and
        // be stored. The check makes it fail here with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root of any other class throws ClassCastException here. Unlike the lookup-based
        // bindings, this class has no missing-id message.
        MaterialButton buttonCatalog = (MaterialButton) rootView;

        return new IncludeVoiceOrderCatalogButtonBinding((MaterialButton) rootView, buttonCatalog);
    }
}
