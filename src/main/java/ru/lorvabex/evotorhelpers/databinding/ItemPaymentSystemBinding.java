/*
 * Binds the item_payment_system row, a ConstraintLayout holding one TextView, textViewName.
 * inflate creates the row and passes its root to bind. bind looks up that single id and returns a
 * binding, or throws NullPointerException with the id's resource name if it is absent.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ItemPaymentSystemBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView textViewName;

    private ItemPaymentSystemBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView textViewName) {
        this.rootView = rootView;
        this.textViewName = textViewName;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPaymentSystemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPaymentSystemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching happens after inflation so bind receives the row root; with attachToParent
        // true, parent must not be null.
        View root = inflater.inflate(R.layout.item_payment_system, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPaymentSystemBinding bind(@NonNull View rootView) {
        // A view that is not found breaks out to the error below with its id.
        int id;
        missingId: {
            id = R.id.textViewName;
            TextView textViewName = ViewBindings.findChildViewById(rootView, id);
            if (textViewName == null) {
                break missingId;
            }

            // The cast needs a ConstraintLayout root; otherwise ClassCastException is thrown even
            // though textViewName was found.
            return new ItemPaymentSystemBinding((ConstraintLayout) rootView, textViewName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
