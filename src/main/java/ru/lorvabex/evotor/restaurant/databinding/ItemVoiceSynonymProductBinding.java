/*
 * Binds the synonym row layout to typed fields for the delete button and the two texts. inflate
 * creates the row from the layout, attaches it to the parent only when asked and hands the root to
 * bind. bind looks up the three children by ID and builds the binding only when all are found;
 * otherwise it throws with the resource name of the missing one.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

/**
 * Typed handles to R.layout.item_voice_synonym_product: product name, its synonyms and the delete button.
 */
public final class ItemVoiceSynonymProductBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageButton buttonDeleteProductSynonyms;

    @NonNull
    public final TextView textProductName;

    @NonNull
    public final TextView textProductSynonyms;

    private ItemVoiceSynonymProductBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageButton buttonDeleteProductSynonyms,
            @NonNull TextView textProductName,
            @NonNull TextView textProductSynonyms) {
        this.rootView = rootView;
        this.buttonDeleteProductSynonyms = buttonDeleteProductSynonyms;
        this.textProductName = textProductName;
        this.textProductSynonyms = textProductSynonyms;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVoiceSynonymProductBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVoiceSynonymProductBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent with attach set to false gives the row the parent's layout
        // parameters without adding it yet.
        View root = inflater.inflate(R.layout.item_voice_synonym_product, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVoiceSynonymProductBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Unlike the card bindings, the root is not one of the bound views. Only its three
            // children are looked up, in this order, and the first missing one ends the search.
            id = R.id.buttonDeleteProductSynonyms;
            ImageButton buttonDeleteProductSynonyms = ViewBindings.findChildViewById(rootView, id);
            if (buttonDeleteProductSynonyms == null) {
                break missingId;
            }

            id = R.id.textProductName;
            TextView textProductName = ViewBindings.findChildViewById(rootView, id);
            if (textProductName == null) {
                break missingId;
            }

            id = R.id.textProductSynonyms;
            TextView textProductSynonyms = ViewBindings.findChildViewById(rootView, id);
            if (textProductSynonyms == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout only after all children were found, so a wrong
            // root type fails here rather than before the lookups.
            return new ItemVoiceSynonymProductBinding((ConstraintLayout) rootView, buttonDeleteProductSynonyms, textProductName, textProductSynonyms);
        }
        // id still holds the last ID tried, which is the one that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
