/*
 * Gives typed access to the views of the order position edit dialog, whose root is a
 * ConstraintLayout. The inflate overloads inflate R.layout.dialog_order_position_edit and pass the
 * root to bind. bind looks each view up in a fixed order and throws on the first one it cannot
 * find. The ids come from two R classes, this app's and ru.lorvabex.evotor.restaurant.android.R,
 * so the layout must carry views with ids from both.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

/**
 * Typed handles to R.layout.dialog_order_position_edit. All ten views are required, so no field is null
 * once bind has returned.
 */
public final class DialogPositionEditBinding implements ViewBinding {
    @NonNull
    public final Button btnCancel;

    @NonNull
    public final Button btnSave;

    @NonNull
    public final EditText etPrice;

    @NonNull
    public final EditText etQuantity;

    @NonNull
    public final ImageView ivGetWeight;

    /**
     * textPrice and tvPrice are separate views with separate ids, and bind requires both of them.
     */
    @NonNull
    public final TextView textPrice;

    @NonNull
    public final TextView tvName;

    @NonNull
    public final TextView tvPrice;

    @NonNull
    public final TextView tvQuantity;

    @NonNull
    public final TextView tvTotal;

    /**
     * Returned by getRoot. It is the view bind received, cast to ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Private, so instances exist only through bind, after every argument has passed its null
     * check.
     */
    private DialogPositionEditBinding(@NonNull final ConstraintLayout rootView,
            @NonNull final Button btnCancel, @NonNull final Button btnSave,
            @NonNull final EditText etPrice, @NonNull final EditText etQuantity,
            @NonNull final ImageView ivGetWeight, @NonNull final TextView textPrice,
            @NonNull final TextView tvName, @NonNull final TextView tvPrice,
            @NonNull final TextView tvQuantity, @NonNull final TextView tvTotal) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnSave = btnSave;
        this.etPrice = etPrice;
        this.etQuantity = etQuantity;
        this.ivGetWeight = ivGetWeight;
        this.textPrice = textPrice;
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
    public static DialogPositionEditBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root is not attached and its layout_ attributes are not
        // resolved against a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPositionEditBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false even when a parent is given, so parent only shapes the layout
        // parameters and the add below is the only attach.
        View root = inflater.inflate(R.layout.dialog_order_position_edit, parent, false);
        // A true flag with a null parent makes addView throw NullPointerException, so callers that
        // attach must pass a parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPositionEditBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing required view.
        int id;
        missingId: {
            // btn_cancel is checked first, so when it is missing the message names it even if
            // later views are missing too.
            id = R.id.btn_cancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btn_save;
            Button btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            // This id and several below come from ru.lorvabex.evotor.restaurant.android.R rather than
            // this app's R. A rename of these ids there must be mirrored here.
            id = ru.lorvabex.evotor.restaurant.android.R.id.et_price;
            // findChildViewById searches beneath rootView for the library-provided id, so the
            // layout must use exactly that id.
            EditText etPrice = ViewBindings.findChildViewById(rootView, id);
            if (etPrice == null) {
                break missingId;
            }

            id = ru.lorvabex.evotor.restaurant.android.R.id.et_quantity;
            EditText etQuantity = ViewBindings.findChildViewById(rootView, id);
            if (etQuantity == null) {
                break missingId;
            }

            id = ru.lorvabex.evotor.restaurant.android.R.id.iv_get_weight;
            ImageView ivGetWeight = ViewBindings.findChildViewById(rootView, id);
            if (ivGetWeight == null) {
                break missingId;
            }

            id = ru.lorvabex.evotor.restaurant.android.R.id.textPrice;
            TextView textPrice = ViewBindings.findChildViewById(rootView, id);
            if (textPrice == null) {
                break missingId;
            }

            // tv_name and tv_quantity come from this app's R, unlike the price and total views
            // around them. Keep the R prefix matched to where each id is declared.
            id = R.id.tv_name;
            TextView tvName = ViewBindings.findChildViewById(rootView, id);
            if (tvName == null) {
                break missingId;
            }

            id = ru.lorvabex.evotor.restaurant.android.R.id.tv_price;
            TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
            if (tvPrice == null) {
                break missingId;
            }

            id = R.id.tv_quantity;
            TextView tvQuantity = ViewBindings.findChildViewById(rootView, id);
            if (tvQuantity == null) {
                break missingId;
            }

            id = ru.lorvabex.evotor.restaurant.android.R.id.tv_total;
            TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
            if (tvTotal == null) {
                break missingId;
            }

            // The cast runs only after all ten lookups succeed. A root of another type throws
            // ClassCastException here instead of the missing-view error.
            return new DialogPositionEditBinding((ConstraintLayout) rootView, btnCancel, btnSave,
                    etPrice, etQuantity, ivGetWeight, textPrice, tvName, tvPrice, tvQuantity,
                    tvTotal);
        }
        // id still holds the last id tried, which is the failing one. getResourceName makes it
        // readable for the NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
