/*
 * Binds the item_position_marked row: a ConstraintLayout root containing the ImageView
 * checkedMarkImage, the FrameLayout checkedMarkLayout, and the TextViews tvMark and tvName.
 * inflate creates the row and passes the root to bind, which resolves the four ids in field order
 * and builds the binding through the private constructor. If any id is missing, bind throws
 * NullPointerException naming the first one not found, and no binding is returned.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ItemPositionMarkedBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView checkedMarkImage;

    @NonNull
    public final FrameLayout checkedMarkLayout;

    @NonNull
    public final TextView tvMark;

    @NonNull
    public final TextView tvName;

    /**
     * Stores the four views unchanged; only bind can call it.
     */
    private ItemPositionMarkedBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView checkedMarkImage, @NonNull FrameLayout checkedMarkLayout,
            @NonNull TextView tvMark, @NonNull TextView tvName) {
        this.rootView = rootView;
        this.checkedMarkImage = checkedMarkImage;
        this.checkedMarkLayout = checkedMarkLayout;
        this.tvMark = tvMark;
        this.tvName = tvName;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPositionMarkedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPositionMarkedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated against parent without attaching, so layout params come from parent but the row
        // root is returned; attachToParent true with a null parent throws NullPointerException at
        // addView.
        View root = inflater.inflate(R.layout.item_position_marked, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPositionMarkedBinding bind(@NonNull View rootView) {
        // The first view that is not found breaks out to the error below with its id.
        int id;
        // checkedMarkImage is checked first, so if it and tvName are both absent the error reports
        // checkedMarkImage.
        missingId: {
            id = R.id.checkedMarkImage;
            ImageView checkedMarkImage = ViewBindings.findChildViewById(rootView, id);
            if (checkedMarkImage == null) {
                break missingId;
            }

            id = R.id.checkedMarkLayout;
            FrameLayout checkedMarkLayout = ViewBindings.findChildViewById(rootView, id);
            if (checkedMarkLayout == null) {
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

            return new ItemPositionMarkedBinding((ConstraintLayout) rootView, checkedMarkImage,
                    checkedMarkLayout, tvMark, tvName);
        }
        // Reached only by a break, when id holds the failed lookup's id; getResourceName turns it
        // into the package:type/entry string used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
