/*
 * Binds the views of R.layout.dialog_payment to typed final fields, so callers get each view
 * without looking it up again. Both inflate overloads inflate the layout and pass its root to
 * bind. bind finds every view beneath that root, checks eight of them in a fixed order and throws
 * on the first one that is absent. buttonNone, guideline2 and guideline3 are looked up without a
 * check, so they may be null. The root must be a ConstraintLayout, because bind casts it to one.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.lorvabex.evotor.restaurant.R;

public final class DialogPaymentBinding implements ViewBinding {
    @NonNull
    public final Button buttonCash;

    /**
     * Null when the inflated layout has no view with id buttonNone. bind does not require this
     * view, so callers must test it before use.
     */
    @Nullable
    public final Button buttonNone;

    @NonNull
    public final Button buttonQRPay;

    @NonNull
    public final FrameLayout closeFl;

    @NonNull
    public final TextInputEditText editEmail;

    /**
     * Optional like guideline3: bind stores whatever the lookup returns, so either guideline field
     * may be null.
     */
    @Nullable
    public final Guideline guideline2;

    @Nullable
    public final Guideline guideline3;

    @NonNull
    public final TextInputLayout layoutEmail;

    @NonNull
    public final TextView subtitleTv;

    @NonNull
    public final SwitchMaterial switchEReceipt;

    @NonNull
    public final TextView titleTv;

    /**
     * Returned by getRoot. It is the same object passed to bind, only cast, so changes made
     * through either reference show in both.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Private, so every instance comes from bind, which has already null-checked each required
     * argument before calling here.
     */
    private DialogPaymentBinding(@NonNull final ConstraintLayout rootView,
            @NonNull final Button buttonCash, @Nullable final Button buttonNone,
            @NonNull final Button buttonQRPay, @NonNull final FrameLayout closeFl,
            @NonNull final TextInputEditText editEmail, @Nullable final Guideline guideline2,
            @Nullable final Guideline guideline3, @NonNull final TextInputLayout layoutEmail,
            @NonNull final TextView subtitleTv, @NonNull final SwitchMaterial switchEReceipt,
            @NonNull final TextView titleTv) {
        this.rootView = rootView;
        this.buttonCash = buttonCash;
        this.buttonNone = buttonNone;
        this.buttonQRPay = buttonQRPay;
        this.closeFl = closeFl;
        this.editEmail = editEmail;
        this.guideline2 = guideline2;
        this.guideline3 = guideline3;
        this.layoutEmail = layoutEmail;
        this.subtitleTv = subtitleTv;
        this.switchEReceipt = switchEReceipt;
        this.titleTv = titleTv;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPaymentBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root's layout_ attributes have no container to resolve against
        // and the view is left unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPaymentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so parent only supplies layout parameters. Attaching
        // happens separately below, and only on request.
        View root = inflater.inflate(R.layout.dialog_payment, parent, false);
        // attachToParent true needs a non-null parent. Otherwise addView is called on null and
        // throws NullPointerException before bind runs.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The lookups run in field order, and each required lookup stores its id before the search. If
     * closeFl and editEmail are both absent, the check at closeFl breaks first, so the error names
     * closeFl and never reaches editEmail.
     */
    @NonNull
    public static DialogPaymentBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing required view.
        int id;
        missingId: {
            id = R.id.buttonCash;
            Button buttonCash = ViewBindings.findChildViewById(rootView, id);
            if (buttonCash == null) {
                break missingId;
            }

            // No null check here, so a missing buttonNone leaves that field null instead of
            // failing the bind.
            Button buttonNone = ViewBindings.findChildViewById(rootView, R.id.buttonNone);

            id = R.id.buttonQRPay;
            Button buttonQRPay = ViewBindings.findChildViewById(rootView, id);
            if (buttonQRPay == null) {
                break missingId;
            }

            id = R.id.closeFl;
            FrameLayout closeFl = ViewBindings.findChildViewById(rootView, id);
            if (closeFl == null) {
                break missingId;
            }

            id = R.id.editEmail;
            TextInputEditText editEmail = ViewBindings.findChildViewById(rootView, id);
            if (editEmail == null) {
                break missingId;
            }

            // Neither guideline is checked, so an absent guideline never stops the bind.
            Guideline guideline2 = ViewBindings.findChildViewById(rootView, R.id.guideline2);

            Guideline guideline3 = ViewBindings.findChildViewById(rootView, R.id.guideline3);

            id = R.id.layoutEmail;
            TextInputLayout layoutEmail = ViewBindings.findChildViewById(rootView, id);
            if (layoutEmail == null) {
                break missingId;
            }

            // The field is subtitleTv but the resource id is subtitle_tv, so search the layout XML
            // for subtitle_tv.
            id = R.id.subtitle_tv;
            TextView subtitleTv = ViewBindings.findChildViewById(rootView, id);
            if (subtitleTv == null) {
                break missingId;
            }

            id = R.id.switchEReceipt;
            SwitchMaterial switchEReceipt = ViewBindings.findChildViewById(rootView, id);
            if (switchEReceipt == null) {
                break missingId;
            }

            id = R.id.titleTv;
            TextView titleTv = ViewBindings.findChildViewById(rootView, id);
            if (titleTv == null) {
                break missingId;
            }

            // Reached only when all eight required views were found. The cast throws
            // ClassCastException if the root is not a ConstraintLayout.
            return new DialogPaymentBinding((ConstraintLayout) rootView, buttonCash, buttonNone,
                    buttonQRPay, closeFl, editEmail, guideline2, guideline3, layoutEmail, subtitleTv,
                    switchEReceipt, titleTv);
        }
        // getResourceName turns the int id into a package:type/entry string, which the thrown
        // NullPointerException carries so a broken layout can be traced.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
