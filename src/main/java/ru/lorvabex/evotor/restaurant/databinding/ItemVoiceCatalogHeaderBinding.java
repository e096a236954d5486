/*
 * Binds R.layout.item_voice_catalog_header by casting the inflated view itself instead of
 * searching under it. inflate passes the root straight to bind, so the only failures are a null
 * view or a root that is not a TextView.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.lorvabex.evotor.restaurant.R;

/**
 * The header layout is a single TextView, so rootView and textSectionTitle are the same object.
 */
public final class ItemVoiceCatalogHeaderBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView textSectionTitle;

    private ItemVoiceCatalogHeaderBinding(@NonNull TextView rootView,
            @NonNull TextView textSectionTitle) {
        this.rootView = rootView;
        this.textSectionTitle = textSectionTitle;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVoiceCatalogHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the header gets no LayoutParams from a container and is returned
        // unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVoiceCatalogHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false; with attachToParent true the header is added afterwards, which
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.item_voice_catalog_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVoiceCatalogHeaderBinding bind(@NonNull View rootView) {
        // This null check takes the place of an id lookup, since there is no child to find.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The cast alone checks the layout: a root of another type throws ClassCastException
        // rather than a missing-id NullPointerException.
        TextView textSectionTitle = (TextView) rootView;

        return new ItemVoiceCatalogHeaderBinding((TextView) rootView, textSectionTitle);
    }
}
