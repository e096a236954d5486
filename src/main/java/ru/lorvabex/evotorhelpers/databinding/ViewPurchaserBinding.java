/*
 * Binds five views of the view_purchaser layout onto a parent supplied by the caller, rather than
 * onto a layout root of its own. inflate adds the layout's content into parent and then binds
 * against parent itself, so getRoot returns that parent and not a view created here. bind finds
 * the five required children in a fixed order and throws a NullPointerException naming the first
 * ID it cannot find.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ViewPurchaserBinding implements ViewBinding {
    /**
     * Typed as plain View because it is whatever view was passed to bind; when the binding comes
     * from inflate, this is the parent passed there.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final LinearLayout addPurchaserFl;

    @NonNull
    public final TextView iconDescriptionTv;

    @NonNull
    public final LinearLayout purchaserLL;

    @NonNull
    public final TextView textPurchaserDescription;

    @NonNull
    public final TextView textPurchaserName;

    private ViewPurchaserBinding(@NonNull View rootView, @NonNull LinearLayout addPurchaserFl,
            @NonNull TextView iconDescriptionTv, @NonNull LinearLayout purchaserLL,
            @NonNull TextView textPurchaserDescription, @NonNull TextView textPurchaserName) {
        this.rootView = rootView;
        this.addPurchaserFl = addPurchaserFl;
        this.iconDescriptionTv = iconDescriptionTv;
        this.purchaserLL = purchaserLL;
        this.textPurchaserDescription = textPurchaserDescription;
        this.textPurchaserName = textPurchaserName;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewPurchaserBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The @NonNull annotation is not enforced at runtime, so this check makes a null parent
        // fail with the message parent before anything is inflated.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The two-argument inflate attaches the inflated content to the non-null parent, which is
        // why this overload takes no attach flag.
        inflater.inflate(R.layout.view_purchaser, parent);
        // Binding against parent works because the inflated children now sit beneath it, and
        // parent becomes the binding's root.
        return bind(parent);
    }

    @NonNull
    public static ViewPurchaserBinding bind(@NonNull View rootView) {
        // id holds the view being looked up so a missing one can be named in the error.
        int id;
        missingId: {
            id = R.id.addPurchaserFl;
            LinearLayout addPurchaserFl = ViewBindings.findChildViewById(rootView, id);
            if (addPurchaserFl == null) {
                break missingId;
            }

            id = R.id.icon_description_tv;
            TextView iconDescriptionTv = ViewBindings.findChildViewById(rootView, id);
            if (iconDescriptionTv == null) {
                break missingId;
            }

            id = R.id.purchaserLL;
            LinearLayout purchaserLL = ViewBindings.findChildViewById(rootView, id);
            if (purchaserLL == null) {
                break missingId;
            }

            id = R.id.textPurchaserDescription;
            TextView textPurchaserDescription = ViewBindings.findChildViewById(rootView, id);
            if (textPurchaserDescription == null) {
                break missingId;
            }

            id = R.id.textPurchaserName;
            TextView textPurchaserName = ViewBindings.findChildViewById(rootView, id);
            if (textPurchaserName == null) {
                break missingId;
            }

            // rootView is passed without a cast, so any View type can serve as the root here.
            return new ViewPurchaserBinding(rootView, addPurchaserFl, iconDescriptionTv, purchaserLL,
                    textPurchaserDescription, textPurchaserName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
