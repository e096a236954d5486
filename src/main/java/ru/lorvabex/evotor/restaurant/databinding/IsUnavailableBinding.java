/*
 * Binds the is_unavailable layout, a FrameLayout root holding one ImageView found under
 * R.id.blocker_img. Both inflate overloads end in bind, which returns only when that image view is
 * found and otherwise throws a NullPointerException naming the missing id.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class IsUnavailableBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView blockerImg;

    private IsUnavailableBinding(
            @NonNull FrameLayout rootView,
            @NonNull ImageView blockerImg) {
        this.rootView = rootView;
        this.blockerImg = blockerImg;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static IsUnavailableBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IsUnavailableBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; attaching happens through addView below,
        // which requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.is_unavailable, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IsUnavailableBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets the single failed check jump straight to the error path with id
        // already set.
        missingId: {
            id = R.id.blocker_img;
            ImageView blockerImg = ViewBindings.findChildViewById(rootView, id);
            if (blockerImg == null) {
                break missingId;
            }
            // The cast requires the root to be a FrameLayout; any other root class raises
            // ClassCastException.
            return new IsUnavailableBinding((FrameLayout) rootView, blockerImg);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // String.concat builds the same message that + would. getResourceName supplies the full
        // resource name, one ending in id/blocker_img.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
