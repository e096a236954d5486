/*
 * Binds the single product picker item, a card holding one name text, to typed fields. inflate
 * creates the view from the layout, attaches it to the parent only on request and delegates to
 * bind. bind casts the root, finds the name text by ID, and either returns the binding or throws
 * naming the missing ID.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.lorvabex.evotor.restaurant.R;

/**
 * Typed handles to R.layout.item_voice_single_product_picker; the card is the root view itself.
 */
public final class ItemVoiceSingleProductPickerBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * This is the same object as rootView, because it comes from casting the root rather than from
     * an ID lookup.
     */
    @NonNull
    public final MaterialCardView cardProduct;

    @NonNull
    public final TextView textName;

    private ItemVoiceSingleProductPickerBinding(@NonNull MaterialCardView rootView,
            @NonNull MaterialCardView cardProduct,
            @NonNull TextView textName) {
        this.rootView = rootView;
        this.cardProduct = cardProduct;
        this.textName = textName;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVoiceSingleProductPickerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVoiceSingleProductPickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters here; whether the view is actually added is
        // decided by attachToParent below.
        View root = inflater.inflate(R.layout.item_voice_single_product_picker, parent, false);
        // Callers passing true must pass a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVoiceSingleProductPickerBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The cast throws ClassCastException if the layout root is not a MaterialCardView,
            // before textName is searched.
            MaterialCardView cardProduct = (MaterialCardView) rootView;

            id = R.id.textName;
            TextView textName = ViewBindings.findChildViewById(rootView, id);
            if (textName == null) {
                break missingId;
            }

            return new ItemVoiceSingleProductPickerBinding((MaterialCardView) rootView, cardProduct, textName);
        }
        // Only textName can be missing, so id always names it when this error is reached.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
