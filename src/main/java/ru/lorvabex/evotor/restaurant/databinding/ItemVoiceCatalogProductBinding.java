/*
 * Binds the views of the catalog product card layout to typed fields. inflate builds the view tree
 * from the layout without attaching it during inflation, adds it to the parent only when asked,
 * and passes the root to bind. bind casts the root to a card and looks up five children by ID in a
 * fixed order. It either returns a binding holding all of them or throws, naming the first ID that
 * was not found.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.lorvabex.evotor.restaurant.R;

/**
 * Typed handles to R.layout.item_voice_catalog_product; the card is the root view itself.
 */
public final class ItemVoiceCatalogProductBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * This is the same object as rootView, because bind casts the root instead of looking the card
     * up by ID.
     */
    @NonNull
    public final MaterialCardView cardProduct;

    @NonNull
    public final ImageView imageProduct;

    @NonNull
    public final TextView textName;

    @NonNull
    public final TextView textPlaceholder;

    @NonNull
    public final TextView textPrice;

    @NonNull
    public final TextView textQuantityBadge;

    private ItemVoiceCatalogProductBinding(@NonNull MaterialCardView rootView,
            @NonNull MaterialCardView cardProduct,
            @NonNull ImageView imageProduct,
            @NonNull TextView textName,
            @NonNull TextView textPlaceholder,
            @NonNull TextView textPrice,
            @NonNull TextView textQuantityBadge) {
        this.rootView = rootView;
        this.cardProduct = cardProduct;
        this.imageProduct = imageProduct;
        this.textName = textName;
        this.textPlaceholder = textPlaceholder;
        this.textPrice = textPrice;
        this.textQuantityBadge = textQuantityBadge;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVoiceCatalogProductBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the inflated root gets no layout parameters from a container, so the
        // caller must supply them when adding it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVoiceCatalogProductBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attach set to false lets the inflater take the root's layout
        // parameters from the parent, while the adding happens separately below.
        View root = inflater.inflate(R.layout.item_voice_catalog_product, parent, false);
        if (attachToParent) {
            // A caller that passes true must also pass a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVoiceCatalogProductBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block sends every failed lookup to the single error path below, with id
        // still holding the ID that was not found.
        missingId: {
            // The layout root must itself be a MaterialCardView. Any other root type makes this
            // cast throw ClassCastException before any child is looked up.
            MaterialCardView cardProduct = (MaterialCardView) rootView;

            id = R.id.imageProduct;
            ImageView imageProduct = ViewBindings.findChildViewById(rootView, id);
            if (imageProduct == null) {
                break missingId;
            }

            id = R.id.textName;
            TextView textName = ViewBindings.findChildViewById(rootView, id);
            if (textName == null) {
                break missingId;
            }

            id = R.id.textPlaceholder;
            TextView textPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (textPlaceholder == null) {
                break missingId;
            }

            id = R.id.textPrice;
            TextView textPrice = ViewBindings.findChildViewById(rootView, id);
            if (textPrice == null) {
                break missingId;
            }

            id = R.id.textQuantityBadge;
            TextView textQuantityBadge = ViewBindings.findChildViewById(rootView, id);
            if (textQuantityBadge == null) {
                break missingId;
            }

            return new ItemVoiceCatalogProductBinding((MaterialCardView) rootView, cardProduct, imageProduct, textName, textPlaceholder, textPrice, textQuantityBadge);
        }
        // getResourceName turns the numeric ID into its resource name, so the message shows, for
        // example, the textPrice id name rather than a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
