/*
 * Binds the fragment_voice_terminal_settings layout, whose root must be a ScrollView, to typed
 * references for one button and one text view. Both inflate overloads end in bind. bind looks up
 * the button first and then the text view, and throws a NullPointerException naming the first id
 * it cannot find.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentVoiceTerminalSettingsBinding implements ViewBinding {
    /**
     * Narrowed to ScrollView by getRoot. bind casts the given root to that type, so a different
     * root class fails with ClassCastException.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button buttonConfigureVoiceQuickProducts;

    @NonNull
    public final TextView textVoiceQuickProductsValue;

    private FragmentVoiceTerminalSettingsBinding(
            @NonNull ScrollView rootView,
            @NonNull Button buttonConfigureVoiceQuickProducts,
            @NonNull TextView textVoiceQuickProductsValue) {
        this.rootView = rootView;
        this.buttonConfigureVoiceQuickProducts = buttonConfigureVoiceQuickProducts;
        this.textVoiceQuickProductsValue = textVoiceQuickProductsValue;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentVoiceTerminalSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentVoiceTerminalSettingsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches the view. When attachToParent is true the root is added with
        // addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_voice_terminal_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentVoiceTerminalSettingsBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this block with id still set to the missing view's id,
        // so execution reaches the code after the block only when a view is absent.
        missingId:
        {
            id = R.id.buttonConfigureVoiceQuickProducts;
            Button buttonConfigureVoiceQuickProducts = ViewBindings.findChildViewById(rootView, id);
            if (buttonConfigureVoiceQuickProducts == null) {
                break missingId;
            }

            id = R.id.textVoiceQuickProductsValue;
            TextView textVoiceQuickProductsValue = ViewBindings.findChildViewById(rootView, id);
            if (textVoiceQuickProductsValue == null) {
                break missingId;
            }

            return new FragmentVoiceTerminalSettingsBinding(
                    (ScrollView) rootView,
                    buttonConfigureVoiceQuickProducts,
                    textVoiceQuickProductsValue);
        }
        // For example, a layout lacking textVoiceQuickProductsValue passes the button check and
        // breaks at the second check, and the message names textVoiceQuickProductsValue.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
