/*
 * Binds the item_action layout, a RelativeLayout root with one ImageView and five TextViews, to
 * typed fields. Both inflate overloads pass the inflated root to bind. bind looks the views up in
 * field order and, at the first one it cannot find, throws a NullPointerException that names it.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class ItemActionBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView ivIcon;

    @NonNull
    public final TextView tvAction;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvOrderNumber;

    @NonNull
    public final TextView tvUserName;

    @NonNull
    public final TextView tvValue;

    /**
     * Private, and bind is its only caller, so every instance has all six views set.
     */
    private ItemActionBinding(
            @NonNull RelativeLayout rootView,
            @NonNull ImageView ivIcon,
            @NonNull TextView tvAction,
            @NonNull TextView tvDate,
            @NonNull TextView tvOrderNumber,
            @NonNull TextView tvUserName,
            @NonNull TextView tvValue) {
        this.rootView = rootView;
        this.ivIcon = ivIcon;
        this.tvAction = tvAction;
        this.tvDate = tvDate;
        this.tvOrderNumber = tvOrderNumber;
        this.tvUserName = tvUserName;
        this.tvValue = tvValue;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemActionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemActionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Layout params come from the parent when one is given. The view is attached only by the
        // addView call below, and only when attachToParent is true with a non-null parent.
        View root = inflater.inflate(R.layout.item_action, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemActionBinding bind(@NonNull View rootView) {
        int id;
        // id is reassigned before each lookup, so a break leaves it naming the view that was not
        // found. The order below is the order in which absent views are reported.
        missingId: {
            id = R.id.iv_icon;
            ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivIcon == null) {
                break missingId;
            }

            id = R.id.tv_action;
            TextView tvAction = ViewBindings.findChildViewById(rootView, id);
            if (tvAction == null) {
                break missingId;
            }

            id = R.id.tv_date;
            TextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            // This ID is taken from the R class of the ru.lorvabex.evotor.restaurant.android package,
            // not this module's R. The layout must therefore use the ID declared there, or the
            // lookup returns null and bind fails on tv_order_number.
            id = ru.lorvabex.evotor.restaurant.android.R.id.tv_order_number;
            TextView tvOrderNumber = ViewBindings.findChildViewById(rootView, id);
            if (tvOrderNumber == null) {
                break missingId;
            }

            // The remaining ids come from this module's R again.
            id = R.id.tv_user_name;
            TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
            if (tvUserName == null) {
                break missingId;
            }

            id = R.id.tv_value;
            TextView tvValue = ViewBindings.findChildViewById(rootView, id);
            if (tvValue == null) {
                break missingId;
            }

            // Arguments follow the constructor's parameter order. The five TextView arguments
            // share a type, so swapping two would compile but bind each field to the wrong view.
            return new ItemActionBinding((RelativeLayout) rootView, ivIcon, tvAction, tvDate,
                    tvOrderNumber, tvUserName, tvValue);
        }
        // Example: if tv_date is missing, ivIcon and tvAction pass, the third check breaks with id
        // equal to R.id.tv_date, and the exception names that id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
