/*
 * Gives typed access to the child views of the view_content_settings layout, whose root must be a
 * LinearLayout. The inflate overloads create the tree and hand its root to bind, and code that
 * already has the tree can call bind itself. bind looks up seven required children in declaration
 * order. It stops at the first one that is absent and throws a NullPointerException with that
 * view's resource name; otherwise it passes all seven to the private constructor.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ViewContentSettingsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText editTextContentFixedSize;

    @NonNull
    public final RadioButton radioButtonFixedSize;

    @NonNull
    public final RadioButton radioButtonFreeSize;

    @NonNull
    public final RadioButton radioButtonMatchParent;

    @NonNull
    public final RadioButton radioButtonWrapContent;

    /**
     * Held separately from the four radio buttons: the binding does not check that the buttons sit
     * inside this group and only requires each ID to be found.
     */
    @NonNull
    public final RadioGroup radioGroupContent;

    @NonNull
    public final TextView textViewName;

    /**
     * Only bind calls this, after confirming that every view was found.
     */
    private ViewContentSettingsBinding(@NonNull LinearLayout rootView,
            @NonNull EditText editTextContentFixedSize, @NonNull RadioButton radioButtonFixedSize,
            @NonNull RadioButton radioButtonFreeSize, @NonNull RadioButton radioButtonMatchParent,
            @NonNull RadioButton radioButtonWrapContent, @NonNull RadioGroup radioGroupContent,
            @NonNull TextView textViewName) {
        this.rootView = rootView;
        this.editTextContentFixedSize = editTextContentFixedSize;
        this.radioButtonFixedSize = radioButtonFixedSize;
        this.radioButtonFreeSize = radioButtonFreeSize;
        this.radioButtonMatchParent = radioButtonMatchParent;
        this.radioButtonWrapContent = radioButtonWrapContent;
        this.radioGroupContent = radioGroupContent;
        this.textViewName = textViewName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewContentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // The tree produced here is attached nowhere until the caller adds getRoot() to a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewContentSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the call returns the inflated root itself, which is what bind
        // needs; at this point a non-null parent only provides layout parameters.
        View root = inflater.inflate(R.layout.view_content_settings, parent, false);
        // Adding the view here keeps the returned value as the layout root, and a null parent at
        // this point throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewContentSettingsBinding bind(@NonNull View rootView) {
        // id holds the view being looked up so a missing one can be named in the error.
        int id;
        // Lookups run in the same order as the constructor parameters, and id is reassigned before
        // each one so the code after the block reports the first view not found.
        missingId: {
            id = R.id.editTextContentFixedSize;
            EditText editTextContentFixedSize = ViewBindings.findChildViewById(rootView, id);
            if (editTextContentFixedSize == null) {
                break missingId;
            }

            id = R.id.radioButtonFixedSize;
            RadioButton radioButtonFixedSize = ViewBindings.findChildViewById(rootView, id);
            if (radioButtonFixedSize == null) {
                break missingId;
            }

            id = R.id.radioButtonFreeSize;
            RadioButton radioButtonFreeSize = ViewBindings.findChildViewById(rootView, id);
            if (radioButtonFreeSize == null) {
                break missingId;
            }

            id = R.id.radioButtonMatchParent;
            RadioButton radioButtonMatchParent = ViewBindings.findChildViewById(rootView, id);
            if (radioButtonMatchParent == null) {
                break missingId;
            }

            id = R.id.radioButtonWrapContent;
            RadioButton radioButtonWrapContent = ViewBindings.findChildViewById(rootView, id);
            if (radioButtonWrapContent == null) {
                break missingId;
            }

            id = R.id.radioGroupContent;
            RadioGroup radioGroupContent = ViewBindings.findChildViewById(rootView, id);
            if (radioGroupContent == null) {
                break missingId;
            }

            id = R.id.textViewName;
            TextView textViewName = ViewBindings.findChildViewById(rootView, id);
            if (textViewName == null) {
                break missingId;
            }

            // Reached only when all seven lookups succeeded; the cast throws ClassCastException if
            // rootView is not a LinearLayout.
            return new ViewContentSettingsBinding((LinearLayout) rootView,
                    editTextContentFixedSize, radioButtonFixedSize, radioButtonFreeSize,
                    radioButtonMatchParent, radioButtonWrapContent, radioGroupContent,
                    textViewName);
        }
        // Runs only after a break, when id holds the ID of the first view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
