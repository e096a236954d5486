/*
 * Gives typed access to the four text views of R.layout.external_order_header under a LinearLayout
 * root. The inflate overloads inflate that layout and pass the root to bind. bind checks the views
 * in field order and throws naming the first one absent. The ids come from two library R classes,
 * so the layout must declare its views with ids from both.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class ExternalOrderHeaderBinding implements ViewBinding {
    @NonNull
    public final TextView tvComment;

    @NonNull
    public final TextView tvEmail;

    @NonNull
    public final TextView tvPhone;

    @NonNull
    public final TextView tvSourceNotice;

    /**
     * Returned by getRoot. It is the same view passed to bind, cast to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Private, so instances come only from bind after all four views are found.
     */
    private ExternalOrderHeaderBinding(@NonNull final LinearLayout rootView,
            @NonNull final TextView tvComment, @NonNull final TextView tvEmail,
            @NonNull final TextView tvPhone, @NonNull final TextView tvSourceNotice) {
        this.rootView = rootView;
        this.tvComment = tvComment;
        this.tvEmail = tvEmail;
        this.tvPhone = tvPhone;
        this.tvSourceNotice = tvSourceNotice;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ExternalOrderHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root is not attached and its layout_ attributes have no
        // container to resolve against.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ExternalOrderHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false, so parent only supplies layout parameters. Attaching
        // happens below, and needs a non-null parent when requested.
        View root = inflater.inflate(R.layout.external_order_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ExternalOrderHeaderBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing required view.
        int id;
        missingId: {
            // Checked first, so if tvComment is missing it is the id named even when other views
            // are missing too.
            id = ru.lorvabex.evotor.restaurant.android.R.id.tvComment;
            TextView tvComment = ViewBindings.findChildViewById(rootView, id);
            if (tvComment == null) {
                break missingId;
            }

            // tvEmail and tvPhone use ids from ru.lorvabex.evotorhelpers.R, and the other two use
            // ru.lorvabex.evotor.restaurant.android.R. None of these ids comes from this app's own R.
            id = ru.lorvabex.evotorhelpers.R.id.tvEmail;
            TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
            if (tvEmail == null) {
                break missingId;
            }

            id = ru.lorvabex.evotorhelpers.R.id.tvPhone;
            TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
            if (tvPhone == null) {
                break missingId;
            }

            id = ru.lorvabex.evotor.restaurant.android.R.id.tvSourceNotice;
            TextView tvSourceNotice = ViewBindings.findChildViewById(rootView, id);
            if (tvSourceNotice == null) {
                break missingId;
            }

            // The cast happens after every lookup passes. A non-LinearLayout root throws
            // ClassCastException here, not the missing-view error.
            return new ExternalOrderHeaderBinding((LinearLayout) rootView, tvComment, tvEmail,
                    tvPhone, tvSourceNotice);
        }
        // getResourceName converts the failing id to a readable name carried by the
        // NullPointerException.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
