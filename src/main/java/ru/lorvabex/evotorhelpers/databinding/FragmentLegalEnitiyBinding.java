/*
 * Turns the layout R.layout.fragment_legal_enitiy into typed, final references to its root and
 * three named views. The inflate overloads build the tree and pass its root to bind. bind looks up
 * the three ids in order and builds the object only when all are found. Otherwise it throws a
 * NullPointerException naming the first missing one.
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

public final class FragmentLegalEnitiyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText innNumberEt;

  @NonNull
  public final TextInputLayout innNumberLL;

  @NonNull
  public final TextInputLayout namell;

  private FragmentLegalEnitiyBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText innNumberEt, @NonNull TextInputLayout innNumberLL,
      @NonNull TextInputLayout namell) {
    this.rootView = rootView;
    this.innNumberEt = innNumberEt;
    this.innNumberLL = innNumberLL;
    this.namell = namell;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLegalEnitiyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLegalEnitiyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so the returned root is the new LinearLayout and not the
    // parent. When attachToParent is true, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.fragment_legal_enitiy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLegalEnitiyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id keeps the last id tried, so a failed lookup is reported under the right name.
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

      id = R.id.namell;
      TextInputLayout namell = ViewBindings.findChildViewById(rootView, id);
      if (namell == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other root type makes this cast throw
      // ClassCastException, even after all three children were found.
      return new FragmentLegalEnitiyBinding((LinearLayout) rootView, innNumberEt, innNumberLL,
          namell);
    }
    // For example, if namell is missing, the message ends with
    // ru.lorvabex.evotorhelpers:id/namell.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
