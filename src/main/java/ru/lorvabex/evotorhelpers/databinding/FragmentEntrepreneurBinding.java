/*
 * Binds the entrepreneur form: inflate builds the tree from fragment_entrepreneur. bind finds a
 * Material text input field, its surrounding TextInputLayout and a second TextInputLayout under a
 * LinearLayout root. The three views are kept in final fields for the caller, and any lookup
 * failure throws before a holder exists.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.lorvabex.evotorhelpers.R;

public final class FragmentEntrepreneurBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText innNumberEt;

  @NonNull
  public final TextInputLayout innNumberLL;

  @NonNull
  public final TextInputLayout nameLL;

  private FragmentEntrepreneurBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText innNumberEt, @NonNull TextInputLayout innNumberLL,
      @NonNull TextInputLayout nameLL) {
    this.rootView = rootView;
    this.innNumberEt = innNumberEt;
    this.innNumberLL = innNumberLL;
    this.nameLL = nameLL;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEntrepreneurBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEntrepreneurBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Setting attach to false makes the inflater return the form's root rather than parent, so
    // bind can cast it. Attaching is then done by hand, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_entrepreneur, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEntrepreneurBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // innNumberEt is looked up before its own wrapper innNumberLL. Each lookup starts from
    // rootView, so the edit text is found by its id without going through the layout that holds
    // it.
    missingId: {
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

      id = R.id.nameLL;
      TextInputLayout nameLL = ViewBindings.findChildViewById(rootView, id);
      if (nameLL == null) {
        break missingId;
      }

      // Only reached when all three lookups succeed. Otherwise control falls to the error below
      // with id set to the failing view, for example R.id.nameLL when only the name layout is
      // absent.
      return new FragmentEntrepreneurBinding((LinearLayout) rootView, innNumberEt, innNumberLL,
          nameLL);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
