/*
 * Gives typed access to the views of the fragment_natural_personal layout: a name field, separate
 * day, month and year fields with their TextInputLayouts, an INN field, a document-type Spinner, a
 * document-number field, a RadioGroup and two RadioButtons. Callers either call inflate, which
 * inflates the layout and passes its root to bind, or call bind on a root they already have. bind
 * looks up each required id under that root and builds the binding through the private constructor
 * only when every view is found. An instance holds nothing but these final view references, and
 * getRoot hands back the root it was built from.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.lorvabex.evotorhelpers.R;

public final class FragmentNaturalPersonalBinding implements ViewBinding {
    /**
     * Root of the inflated layout, returned by getRoot; bind casts the view it receives to
     * LinearLayout, so the layout's top element must be one.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Fields are named after the layout ids that bind looks them up by, including the spelling
     * birtdayLL and birtdayTv.
     */
    @NonNull
    public final LinearLayout birtdayLL;

    @NonNull
    public final TextView birtdayTv;

    /**
     * Each date part (day, month, year) has its own TextInputEditText field with a matching
     * TextInputLayout field.
     */
    @NonNull
    public final TextInputEditText dayEditText;

    @NonNull
    public final TextInputLayout dayTextInputLayout;

    @NonNull
    public final TextInputEditText documentNumberEt;

    @NonNull
    public final TextInputLayout documentNumberLL;

    @NonNull
    public final RadioGroup groupTypeDoc;

    @NonNull
    public final TextInputEditText innNumberEt;

    @NonNull
    public final TextInputLayout innNumberLL;

    @NonNull
    public final TextInputEditText monthEditText;

    @NonNull
    public final TextInputLayout monthTextInputLayout;

    @NonNull
    public final TextInputEditText nameEt;

    @NonNull
    public final TextInputLayout nameLL;

    @NonNull
    public final RadioButton radioTypeDoc;

    @NonNull
    public final RadioButton radioTypeInn;

    @NonNull
    public final Spinner spinnerDocumentType;

    @NonNull
    public final TextInputEditText yearEditText;

    @NonNull
    public final TextInputLayout yearTextInputLayout;

    /**
     * Private, so instances come only from bind, which passes views it has already checked for
     * null; each argument is stored unchanged in the field of the same name.
     */
    private FragmentNaturalPersonalBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout birtdayLL, @NonNull TextView birtdayTv,
            @NonNull TextInputEditText dayEditText, @NonNull TextInputLayout dayTextInputLayout,
            @NonNull TextInputEditText documentNumberEt,
            @NonNull TextInputLayout documentNumberLL, @NonNull RadioGroup groupTypeDoc,
            @NonNull TextInputEditText innNumberEt, @NonNull TextInputLayout innNumberLL,
            @NonNull TextInputEditText monthEditText,
            @NonNull TextInputLayout monthTextInputLayout, @NonNull TextInputEditText nameEt,
            @NonNull TextInputLayout nameLL, @NonNull RadioButton radioTypeDoc,
            @NonNull RadioButton radioTypeInn, @NonNull Spinner spinnerDocumentType,
            @NonNull TextInputEditText yearEditText, @NonNull TextInputLayout yearTextInputLayout) {
        this.rootView = rootView;
        this.birtdayLL = birtdayLL;
        this.birtdayTv = birtdayTv;
        this.dayEditText = dayEditText;
        this.dayTextInputLayout = dayTextInputLayout;
        this.documentNumberEt = documentNumberEt;
        this.documentNumberLL = documentNumberLL;
        this.groupTypeDoc = groupTypeDoc;
        this.innNumberEt = innNumberEt;
        this.innNumberLL = innNumberLL;
        this.monthEditText = monthEditText;
        this.monthTextInputLayout = monthTextInputLayout;
        this.nameEt = nameEt;
        this.nameLL = nameLL;
        this.radioTypeDoc = radioTypeDoc;
        this.radioTypeInn = radioTypeInn;
        this.spinnerDocumentType = spinnerDocumentType;
        this.yearEditText = yearEditText;
        this.yearTextInputLayout = yearTextInputLayout;
    }

    /**
     * Returns the same LinearLayout that bind received; nothing is inflated or copied here.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout_ attributes get no container to build layout
     * params from; same as inflate(inflater, null, false).
     */
    @NonNull
    public static FragmentNaturalPersonalBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false; with true and a null parent,
     * parent.addView throws NullPointerException.
     */
    @NonNull
    public static FragmentNaturalPersonalBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets LayoutInflater build the root's layout
        // params from parent while still returning the layout's own root rather than parent, which
        // is what bind must receive.
        View root = inflater.inflate(R.layout.fragment_natural_personal, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up all eighteen child views by id in field order and returns a binding only if every
     * one is found; nothing is stored if any lookup fails.
     */
    @NonNull
    public static FragmentNaturalPersonalBinding bind(@NonNull View rootView) {
        // The first view that is not found breaks out to the error below with its id.
        int id;
        // id is assigned before each lookup so that after any break it still names the view that
        // failed; if dayEditText and yearEditText were both absent, only dayEditText would be
        // reported because it is checked first.
        missingId: {
            id = R.id.birtdayLL;
            // findChildViewById searches the views under rootView and returns null instead of
            // throwing when the id is absent, which is what each null check relies on.
            LinearLayout birtdayLL = ViewBindings.findChildViewById(rootView, id);
            if (birtdayLL == null) {
                break missingId;
            }

            id = R.id.birtdayTv;
            TextView birtdayTv = ViewBindings.findChildViewById(rootView, id);
            if (birtdayTv == null) {
                break missingId;
            }

            id = R.id.dayEditText;
            TextInputEditText dayEditText = ViewBindings.findChildViewById(rootView, id);
            if (dayEditText == null) {
                break missingId;
            }

            id = R.id.dayTextInputLayout;
            TextInputLayout dayTextInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (dayTextInputLayout == null) {
                break missingId;
            }

            id = R.id.documentNumberEt;
            TextInputEditText documentNumberEt = ViewBindings.findChildViewById(rootView, id);
            if (documentNumberEt == null) {
                break missingId;
            }

            id = R.id.documentNumberLL;
            TextInputLayout documentNumberLL = ViewBindings.findChildViewById(rootView, id);
            if (documentNumberLL == null) {
                break missingId;
            }

            id = R.id.groupTypeDoc;
            RadioGroup groupTypeDoc = ViewBindings.findChildViewById(rootView, id);
            if (groupTypeDoc == null) {
                break missingId;
            }

            id = R.id.innNumberEt;
            TextInputEditText innNumberEt = ViewBindings.findChildViewById(rootView, id);
            if (innNumberEt == null) {
                break missingId;
            }

            id = R.id.innNumberLL;
            TextInputLayout innNumberLL = ViewBindings.findChildViewById(rootView, id);
            if (innNumberLL == null) {
                break missingId;
            }

            id = R.id.monthEditText;
            TextInputEditText monthEditText = ViewBindings.findChildViewById(rootView, id);
            if (monthEditText == null) {
                break missingId;
            }

            id = R.id.monthTextInputLayout;
            TextInputLayout monthTextInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (monthTextInputLayout == null) {
                break missingId;
            }

            id = R.id.nameEt;
            TextInputEditText nameEt = ViewBindings.findChildViewById(rootView, id);
            if (nameEt == null) {
                break missingId;
            }

            id = R.id.nameLL;
            TextInputLayout nameLL = ViewBindings.findChildViewById(rootView, id);
            if (nameLL == null) {
                break missingId;
            }

            id = R.id.radioTypeDoc;
            RadioButton radioTypeDoc = ViewBindings.findChildViewById(rootView, id);
            if (radioTypeDoc == null) {
                break missingId;
            }

            id = R.id.radioTypeInn;
            RadioButton radioTypeInn = ViewBindings.findChildViewById(rootView, id);
            if (radioTypeInn == null) {
                break missingId;
            }

            id = R.id.spinnerDocumentType;
            Spinner spinnerDocumentType = ViewBindings.findChildViewById(rootView, id);
            if (spinnerDocumentType == null) {
                break missingId;
            }

            id = R.id.yearEditText;
            TextInputEditText yearEditText = ViewBindings.findChildViewById(rootView, id);
            if (yearEditText == null) {
                break missingId;
            }

            id = R.id.yearTextInputLayout;
            TextInputLayout yearTextInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (yearTextInputLayout == null) {
                break missingId;
            }

            // The cast needs rootView to be a LinearLayout; any other root type throws
            // ClassCastException here, after all lookups have succeeded.
            return new FragmentNaturalPersonalBinding((LinearLayout) rootView, birtdayLL, birtdayTv,
                    dayEditText, dayTextInputLayout, documentNumberEt, documentNumberLL,
                    groupTypeDoc, innNumberEt, innNumberLL, monthEditText, monthTextInputLayout,
                    nameEt, nameLL, radioTypeDoc, radioTypeInn, spinnerDocumentType, yearEditText,
                    yearTextInputLayout);
        }
        // Reached only through a break; getResourceName gives the full package:type/entry name, so
        // a missing nameEt produces a message ending in ":id/nameEt".
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a binding with a null
        // field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
