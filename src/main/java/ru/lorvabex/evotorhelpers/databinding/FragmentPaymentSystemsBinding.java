/*
 * Holds typed references to the RecyclerView paymentSystemsList and the TextView textView inside
 * the fragment_payment_systems layout, whose root must be a ConstraintLayout. inflate creates the
 * layout and passes its root to bind, which looks up both children by id and constructs the
 * binding through the private constructor, or throws naming the id it could not find.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class FragmentPaymentSystemsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView paymentSystemsList;

    @NonNull
    public final TextView textView;

    private FragmentPaymentSystemsBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView paymentSystemsList, @NonNull TextView textView) {
        this.rootView = rootView;
        this.paymentSystemsList = paymentSystemsList;
        this.textView = textView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPaymentSystemsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPaymentSystemsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is applied by addView afterwards rather than by inflate, so bind always
        // receives the layout's own root; a null parent with attachToParent true throws
        // NullPointerException at addView.
        View root = inflater.inflate(R.layout.fragment_payment_systems, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPaymentSystemsBinding bind(@NonNull View rootView) {
        // The first view that is not found breaks out to the error below with its id.
        int id;
        // paymentSystemsList is checked before textView, so when both are absent the error names
        // paymentSystemsList.
        missingId: {
            id = R.id.paymentSystemsList;
            RecyclerView paymentSystemsList = ViewBindings.findChildViewById(rootView, id);
            if (paymentSystemsList == null) {
                break missingId;
            }

            id = R.id.textView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            // The cast fails with ClassCastException if the layout's root is not a
            // ConstraintLayout.
            return new FragmentPaymentSystemsBinding((ConstraintLayout) rootView, paymentSystemsList, textView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
