/*
 * Gives typed access to the five views of R.layout.dialog_voice_single_product_picker under a
 * ConstraintLayout root. The inflate overloads inflate the layout and call bind, which finds each
 * view in field order and throws naming the first one absent. bind only stores references and
 * configures nothing, so callers set up every view after binding.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.lorvabex.evotor.restaurant.R;

public final class DialogVoiceSingleProductPickerBinding implements ViewBinding {
    @NonNull
    public final MaterialButton buttonClose;

    @NonNull
    public final ProgressBar progressLoading;

    @NonNull
    public final RecyclerView recyclerProducts;

    @NonNull
    public final TextView textEmptyState;

    @NonNull
    public final TextView textTitle;

    /**
     * Returned by getRoot. It is the view given to bind, cast to ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Private, so every instance comes from bind with all five views already null-checked.
     */
    private DialogVoiceSingleProductPickerBinding(@NonNull final ConstraintLayout rootView,
            @NonNull final MaterialButton buttonClose, @NonNull final ProgressBar progressLoading,
            @NonNull final RecyclerView recyclerProducts, @NonNull final TextView textEmptyState,
            @NonNull final TextView textTitle) {
        this.rootView = rootView;
        this.buttonClose = buttonClose;
        this.progressLoading = progressLoading;
        this.recyclerProducts = recyclerProducts;
        this.textEmptyState = textEmptyState;
        this.textTitle = textTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogVoiceSingleProductPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the root stays detached, and its layout_ attributes are not resolved
        // against a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogVoiceSingleProductPickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so parent only supplies layout parameters. The addView below is
        // the single point where attaching happens.
        View root = inflater.inflate(R.layout.dialog_voice_single_product_picker, parent, false);
        // When this flag is true, parent must be non-null, or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogVoiceSingleProductPickerBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing required view.
        int id;
        missingId: {
            // Lookup order decides which id the error reports. If buttonClose is missing, later
            // missing views go unreported.
            id = R.id.buttonClose;
            MaterialButton buttonClose = ViewBindings.findChildViewById(rootView, id);
            if (buttonClose == null) {
                break missingId;
            }

            id = R.id.progressLoading;
            ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
            if (progressLoading == null) {
                break missingId;
            }

            // Found like any other view. bind sets no adapter or layout manager, so the caller
            // must set both before items can show.
            id = R.id.recyclerProducts;
            RecyclerView recyclerProducts = ViewBindings.findChildViewById(rootView, id);
            if (recyclerProducts == null) {
                break missingId;
            }

            id = R.id.textEmptyState;
            TextView textEmptyState = ViewBindings.findChildViewById(rootView, id);
            if (textEmptyState == null) {
                break missingId;
            }

            id = R.id.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break missingId;
            }

            // Reached only when all five lookups succeed. A root that is not a ConstraintLayout
            // throws ClassCastException here.
            return new DialogVoiceSingleProductPickerBinding((ConstraintLayout) rootView, buttonClose,
                    progressLoading, recyclerProducts, textEmptyState, textTitle);
        }
        // id is the one whose lookup failed. getResourceName renders it as package:type/entry for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
