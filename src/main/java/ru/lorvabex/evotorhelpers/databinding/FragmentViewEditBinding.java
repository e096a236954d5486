/*
 * Binds the fragment_view_edit layout, rooted in a ScrollView, to two ContentView fields for
 * height and width, the LinearLayout layoutMain, three RadioButtons named Gone, InVisible and
 * Visible, and a LinearLayout named radioGroupVisible. Either inflate call creates the view tree
 * and passes its root to bind. bind resolves all seven child ids under that root in field order
 * and hands them to the private constructor, or throws naming the first id it could not find. The
 * binding keeps only these final references.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;
import ru.lorvabex.evotorhelpers.labelhelpers.views.ContentView;

public final class FragmentViewEditBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    /**
     * ContentView is the project's own view type from labelhelpers.views; findChildViewById is
     * generic, so the result arrives already typed and callers need no cast.
     */
    @NonNull
    public final ContentView contentViewHeight;

    @NonNull
    public final ContentView contentViewWidth;

    @NonNull
    public final LinearLayout layoutMain;

    @NonNull
    public final RadioButton radioButtonGone;

    @NonNull
    public final RadioButton radioButtonInVisible;

    @NonNull
    public final RadioButton radioButtonVisible;

    /**
     * radioGroupVisible is held as a LinearLayout, so only LinearLayout methods are reachable
     * through this field.
     */
    @NonNull
    public final LinearLayout radioGroupVisible;

    /**
     * Reached only from bind, after every argument has passed its null check.
     */
    private FragmentViewEditBinding(@NonNull ScrollView rootView,
            @NonNull ContentView contentViewHeight, @NonNull ContentView contentViewWidth,
            @NonNull LinearLayout layoutMain, @NonNull RadioButton radioButtonGone,
            @NonNull RadioButton radioButtonInVisible, @NonNull RadioButton radioButtonVisible,
            @NonNull LinearLayout radioGroupVisible) {
        this.rootView = rootView;
        this.contentViewHeight = contentViewHeight;
        this.contentViewWidth = contentViewWidth;
        this.layoutMain = layoutMain;
        this.radioButtonGone = radioButtonGone;
        this.radioButtonInVisible = radioButtonInVisible;
        this.radioButtonVisible = radioButtonVisible;
        this.radioGroupVisible = radioGroupVisible;
    }

    /**
     * Returns the ScrollView root that bind received.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentViewEditBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true, parent must be non-null, because addView is called on it directly.
     */
    @NonNull
    public static FragmentViewEditBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_view_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentViewEditBinding bind(@NonNull View rootView) {
        // The first view that is not found breaks out to the error below with its id.
        int id;
        // The seven lookups run in field order; contentViewHeight is checked first, so a layout
        // lacking both ContentViews reports contentViewHeight.
        missingId: {
            id = R.id.contentViewHeight;
            ContentView contentViewHeight = ViewBindings.findChildViewById(rootView, id);
            if (contentViewHeight == null) {
                break missingId;
            }

            id = R.id.contentViewWidth;
            ContentView contentViewWidth = ViewBindings.findChildViewById(rootView, id);
            if (contentViewWidth == null) {
                break missingId;
            }

            id = R.id.layoutMain;
            LinearLayout layoutMain = ViewBindings.findChildViewById(rootView, id);
            if (layoutMain == null) {
                break missingId;
            }

            id = R.id.radioButtonGone;
            RadioButton radioButtonGone = ViewBindings.findChildViewById(rootView, id);
            if (radioButtonGone == null) {
                break missingId;
            }

            id = R.id.radioButtonInVisible;
            RadioButton radioButtonInVisible = ViewBindings.findChildViewById(rootView, id);
            if (radioButtonInVisible == null) {
                break missingId;
            }

            id = R.id.radioButtonVisible;
            RadioButton radioButtonVisible = ViewBindings.findChildViewById(rootView, id);
            if (radioButtonVisible == null) {
                break missingId;
            }

            id = R.id.radioGroupVisible;
            LinearLayout radioGroupVisible = ViewBindings.findChildViewById(rootView, id);
            if (radioGroupVisible == null) {
                break missingId;
            }

            // rootView must be a ScrollView here, or the cast throws ClassCastException even
            // though every child was found.
            return new FragmentViewEditBinding((ScrollView) rootView, contentViewHeight,
                    contentViewWidth, layoutMain, radioButtonGone, radioButtonInVisible,
                    radioButtonVisible, radioGroupVisible);
        }
        // id still holds the value assigned just before the failed lookup, for example
        // R.id.radioButtonGone if that button is absent, and getResourceName turns it into its
        // package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
