/*
 * Inflates R.layout.activity_voice_setup and checks its four required children in order: server
 * button, loading frame, list and refresh layout. Any missing one aborts bind with a
 * NullPointerException naming its resource, and the root must be a ConstraintLayout for the final
 * cast.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.lorvabex.evotor.restaurant.R;

/**
 * Typed handles to R.layout.activity_voice_setup: the user list in its refresh layout, the server change button and the loading cover.
 */
public final class ActivityVoiceSetupBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton buttonChangeServer;

    @NonNull
    public final FrameLayout layoutLoading;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    /**
     * Private, so a binding is only produced by bind once all four views have been found.
     */
    private ActivityVoiceSetupBinding(@NonNull ConstraintLayout rootView,
            @NonNull MaterialButton buttonChangeServer,
            @NonNull FrameLayout layoutLoading,
            @NonNull RecyclerView recyclerView,
            @NonNull SwipeRefreshLayout swipeRefresh) {
        this.rootView = rootView;
        this.buttonChangeServer = buttonChangeServer;
        this.layoutLoading = layoutLoading;
        this.recyclerView = recyclerView;
        this.swipeRefresh = swipeRefresh;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityVoiceSetupBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the root's layout attributes get no LayoutParams, and the view is
        // returned unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityVoiceSetupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so bind works on this layout's root; attachToParent true then adds
        // it to parent, which must not be null in that case.
        View root = inflater.inflate(R.layout.activity_voice_setup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityVoiceSetupBinding bind(@NonNull View rootView) {
        int id;
        // Each null lookup jumps past the return, and id names the first view that was missing.
        missingId: {
            id = R.id.buttonChangeServer;
            MaterialButton buttonChangeServer = ViewBindings.findChildViewById(rootView, id);
            if (buttonChangeServer == null) {
                break missingId;
            }

            id = R.id.layoutLoading;
            FrameLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
            if (layoutLoading == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            // Casting the root to ConstraintLayout fails with ClassCastException if the layout
            // root is of another type.
            return new ActivityVoiceSetupBinding((ConstraintLayout) rootView, buttonChangeServer, layoutLoading, recyclerView, swipeRefresh);
        }
        // Example: when only swipeRefresh is absent, the three earlier lookups pass and the
        // message carries the full resource name of R.id.swipeRefresh.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
