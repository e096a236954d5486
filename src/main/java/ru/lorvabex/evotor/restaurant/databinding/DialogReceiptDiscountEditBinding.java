/*
 * Gives typed access to the views of the receipt discount edit dialog, whose root is a
 * LinearLayout. inflate builds R.layout.dialog_receipt_discount_edit and hands the root to bind.
 * bind requires all seven views and stops at the first one missing, in field order. The
 * constructor is private, so every instance comes from bind with non-null fields.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class DialogReceiptDiscountEditBinding implements ViewBinding {
    @NonNull
    public final AppCompatButton buttonCancel;

    @NonNull
    public final AppCompatButton buttonDone;

    @NonNull
    public final AppCompatButton buttonRemove;

    @NonNull
    public final EditText editDiscountValue;

    /**
     * Typed as TextView, so bind asks for that type and only TextView members are reachable
     * without a cast.
     */
    @NonNull
    public final TextView switchDiscount;

    @NonNull
    public final TextView textDescription;

    @NonNull
    public final ToggleButton toggleDiscountType;

    /**
     * Returned by getRoot. It is the view passed to bind, cast to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Called only from bind, once every lookup has returned a non-null view.
     */
    private DialogReceiptDiscountEditBinding(@NonNull final LinearLayout rootView,
            @NonNull final AppCompatButton buttonCancel, @NonNull final AppCompatButton buttonDone,
            @NonNull final AppCompatButton buttonRemove, @NonNull final EditText editDiscountValue,
            @NonNull final TextView switchDiscount, @NonNull final TextView textDescription,
            @NonNull final ToggleButton toggleDiscountType) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonDone = buttonDone;
        this.buttonRemove = buttonRemove;
        this.editDiscountValue = editDiscountValue;
        this.switchDiscount = switchDiscount;
        this.textDescription = textDescription;
        this.toggleDiscountType = toggleDiscountType;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogReceiptDiscountEditBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root's layout_ attributes are not applied to any
        // container and the view stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogReceiptDiscountEditBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so parent contributes only layout parameters. Attaching is left
        // to the explicit addView below.
        View root = inflater.inflate(R.layout.dialog_receipt_discount_edit, parent, false);
        // Requires a non-null parent when the flag is true, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogReceiptDiscountEditBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing required view.
        int id;
        missingId: {
            // buttonCancel and buttonDone use ids from ru.lorvabex.evotor.restaurant.android.R; the
            // other five use this app's R.
            id = ru.lorvabex.evotor.restaurant.android.R.id.buttonCancel;
            // buttonCancel is checked first, so if it and later views are missing, only
            // buttonCancel appears in the error.
            AppCompatButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = ru.lorvabex.evotor.restaurant.android.R.id.buttonDone;
            AppCompatButton buttonDone = ViewBindings.findChildViewById(rootView, id);
            if (buttonDone == null) {
                break missingId;
            }

            id = R.id.buttonRemove;
            AppCompatButton buttonRemove = ViewBindings.findChildViewById(rootView, id);
            if (buttonRemove == null) {
                break missingId;
            }

            id = R.id.editDiscountValue;
            EditText editDiscountValue = ViewBindings.findChildViewById(rootView, id);
            if (editDiscountValue == null) {
                break missingId;
            }

            id = R.id.switchDiscount;
            TextView switchDiscount = ViewBindings.findChildViewById(rootView, id);
            if (switchDiscount == null) {
                break missingId;
            }

            id = R.id.textDescription;
            TextView textDescription = ViewBindings.findChildViewById(rootView, id);
            if (textDescription == null) {
                break missingId;
            }

            id = R.id.toggleDiscountType;
            ToggleButton toggleDiscountType = ViewBindings.findChildViewById(rootView, id);
            if (toggleDiscountType == null) {
                break missingId;
            }

            // Reached only after all seven views are found. A root that is not a LinearLayout
            // throws ClassCastException at this cast.
            return new DialogReceiptDiscountEditBinding((LinearLayout) rootView, buttonCancel,
                    buttonDone, buttonRemove, editDiscountValue, switchDiscount, textDescription,
                    toggleDiscountType);
        }
        // getResourceName converts the failing int id into a package:type/entry name, and the
        // NullPointerException carries it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
