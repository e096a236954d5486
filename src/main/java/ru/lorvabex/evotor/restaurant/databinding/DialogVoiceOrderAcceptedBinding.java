/*
 * Gives typed access to the two views of R.layout.dialog_voice_order_accepted under a FrameLayout
 * root. inflate passes the root to bind, which requires buttonClose and then textQueue and throws
 * naming the first one that is absent.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import ru.lorvabex.evotor.restaurant.R;

public final class DialogVoiceOrderAcceptedBinding implements ViewBinding {
    @NonNull
    public final MaterialButton buttonClose;

    @NonNull
    public final MaterialTextView textQueue;

    @NonNull
    private final FrameLayout rootView;

    /**
     * Private, so instances come only from bind after both views are found.
     */
    private DialogVoiceOrderAcceptedBinding(@NonNull final FrameLayout rootView,
            @NonNull final MaterialButton buttonClose, @NonNull final MaterialTextView textQueue) {
        this.rootView = rootView;
        this.buttonClose = buttonClose;
        this.textQueue = textQueue;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogVoiceOrderAcceptedBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, so the root's layout_ attributes have nothing to resolve against and the
        // view is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogVoiceOrderAcceptedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached, then added to parent only when attachToParent is true. A true flag
        // with a null parent throws at addView.
        View root = inflater.inflate(R.layout.dialog_voice_order_accepted, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogVoiceOrderAcceptedBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing required view.
        int id;
        missingId: {
            // Checked before textQueue, so if both are missing the message names buttonClose.
            id = R.id.buttonClose;
            MaterialButton buttonClose = ViewBindings.findChildViewById(rootView, id);
            if (buttonClose == null) {
                break missingId;
            }

            id = R.id.textQueue;
            MaterialTextView textQueue = ViewBindings.findChildViewById(rootView, id);
            if (textQueue == null) {
                break missingId;
            }

            // The cast needs a FrameLayout root; any other root type throws ClassCastException
            // here.
            return new DialogVoiceOrderAcceptedBinding((FrameLayout) rootView, buttonClose,
                    textQueue);
        }
        // getResourceName turns the failing id into a readable resource name for the
        // NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
