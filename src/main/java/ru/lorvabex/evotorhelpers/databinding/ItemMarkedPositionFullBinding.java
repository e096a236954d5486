/*
 * Binds the item_marked_position_full layout: a ConstraintLayout root with one LinearLayout and
 * seven TextViews for name, mark, price, quantity, discount, total and textViewX. Either inflate
 * overload creates the tree and hands its root to bind. bind fetches all eight children by id in
 * field order and returns a binding only when none is null; otherwise it throws
 * NullPointerException naming the first missing id. Fields are final and set once in the private
 * constructor.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ItemMarkedPositionFullBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * layout_2 is found under the id R.id.layout, not under an id called layout_2, so searching
     * the layout resources for layout_2 will not find it.
     */
    @NonNull
    public final LinearLayout layout_2;

    @NonNull
    public final TextView textViewX;

    @NonNull
    public final TextView tvDiscount;

    @NonNull
    public final TextView tvMark;

    @NonNull
    public final TextView tvName;

    @NonNull
    public final TextView tvPrice;

    @NonNull
    public final TextView tvQuantity;

    @NonNull
    public final TextView tvTotal;

    /**
     * Only bind calls this, after every view has been found, so no field is ever null.
     */
    private ItemMarkedPositionFullBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayout layout_2, @NonNull TextView textViewX,
            @NonNull TextView tvDiscount, @NonNull TextView tvMark, @NonNull TextView tvName,
            @NonNull TextView tvPrice, @NonNull TextView tvQuantity, @NonNull TextView tvTotal) {
        this.rootView = rootView;
        this.layout_2 = layout_2;
        this.textViewX = textViewX;
        this.tvDiscount = tvDiscount;
        this.tvMark = tvMark;
        this.tvName = tvName;
        this.tvPrice = tvPrice;
        this.tvQuantity = tvQuantity;
        this.tvTotal = tvTotal;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMarkedPositionFullBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMarkedPositionFullBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false and attaches by hand, so bind gets the row's own root
        // rather than parent; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.item_marked_position_full, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMarkedPositionFullBinding bind(@NonNull View rootView) {
        // The first view that is not found breaks out to the error below with its id.
        int id;
        // Lookups follow field order: layout, then textViewX, tvDiscount, tvMark, tvName, tvPrice,
        // tvQuantity, tvTotal; if tvMark and tvTotal were both missing, the message would name
        // tvMark.
        missingId: {
            id = R.id.layout;
            LinearLayout layout_2 = ViewBindings.findChildViewById(rootView, id);
            if (layout_2 == null) {
                break missingId;
            }

            id = R.id.textViewX;
            TextView textViewX = ViewBindings.findChildViewById(rootView, id);
            if (textViewX == null) {
                break missingId;
            }

            id = R.id.tvDiscount;
            TextView tvDiscount = ViewBindings.findChildViewById(rootView, id);
            if (tvDiscount == null) {
                break missingId;
            }

            id = R.id.tvMark;
            TextView tvMark = ViewBindings.findChildViewById(rootView, id);
            if (tvMark == null) {
                break missingId;
            }

            id = R.id.tvName;
            TextView tvName = ViewBindings.findChildViewById(rootView, id);
            if (tvName == null) {
                break missingId;
            }

            id = R.id.tvPrice;
            TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
            if (tvPrice == null) {
                break missingId;
            }

            id = R.id.tvQuantity;
            TextView tvQuantity = ViewBindings.findChildViewById(rootView, id);
            if (tvQuantity == null) {
                break missingId;
            }

            id = R.id.tvTotal;
            TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
            if (tvTotal == null) {
                break missingId;
            }

            // rootView is cast to ConstraintLayout, so a different root type fails here with
            // ClassCastException.
            return new ItemMarkedPositionFullBinding((ConstraintLayout) rootView, layout_2,
                    textViewX, tvDiscount, tvMark, tvName, tvPrice, tvQuantity, tvTotal);
        }
        // For a missing LinearLayout the message names the resource id layout, ending in
        // ":id/layout", not layout_2.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
