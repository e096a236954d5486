/*
 * Binds one row of the item_backup layout: a ConstraintLayout root holding imageView2 and three
 * TextViews for comment, date and location. inflate creates the row and passes its root to bind.
 * bind finds the four children by id and builds the binding, or throws NullPointerException naming
 * the first id it could not find.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ItemBackupBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView imageView2;

    @NonNull
    public final TextView tvComment;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvLocation;

    private ItemBackupBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView2,
            @NonNull TextView tvComment, @NonNull TextView tvDate, @NonNull TextView tvLocation) {
        this.rootView = rootView;
        this.imageView2 = imageView2;
        this.tvComment = tvComment;
        this.tvDate = tvDate;
        this.tvLocation = tvLocation;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBackupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemBackupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The row is inflated against parent without attaching, so it gets layout params from
        // parent yet stays the returned root; a null parent with attachToParent true fails at
        // addView.
        View root = inflater.inflate(R.layout.item_backup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemBackupBinding bind(@NonNull View rootView) {
        // The first view that is not found breaks out to the error below with its id.
        int id;
        missingId: {
            id = R.id.imageView2;
            ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
            if (imageView2 == null) {
                break missingId;
            }

            // The layout ids use underscores (tv_comment, tv_date, tv_location) while the fields
            // are camelCase; each id is matched to its field here.
            id = R.id.tv_comment;
            TextView tvComment = ViewBindings.findChildViewById(rootView, id);
            if (tvComment == null) {
                break missingId;
            }

            id = R.id.tv_date;
            TextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            id = R.id.tv_location;
            TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
            if (tvLocation == null) {
                break missingId;
            }

            // The cast needs the layout root to be a ConstraintLayout; otherwise
            // ClassCastException is thrown after all four lookups have passed.
            return new ItemBackupBinding((ConstraintLayout) rootView, imageView2, tvComment, tvDate,
                    tvLocation);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
