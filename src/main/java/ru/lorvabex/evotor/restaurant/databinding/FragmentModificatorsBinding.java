/*
 * Wraps the fragment_modificators layout, a LinearLayout root with a done button and a
 * RecyclerView, in a binding with typed fields. inflate builds the views and calls bind. bind
 * requires both children to be present and otherwise throws a NullPointerException naming the
 * missing ID.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentModificatorsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonDone;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentModificatorsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonDone,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.buttonDone = buttonDone;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentModificatorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentModificatorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind gets the layout root. addView attaches it afterwards and
    // requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_modificators, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentModificatorsBinding bind(@NonNull View rootView) {
    int id;
    // Only two lookups are made. If buttonDone is missing, recyclerView is never searched and the
    // error names buttonDone.
    missingId: {
      id = ru.lorvabex.evotor.restaurant.android.R.id.buttonDone;
      Button buttonDone = ViewBindings.findChildViewById(rootView, id);
      if (buttonDone == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new FragmentModificatorsBinding((LinearLayout) rootView, buttonDone, recyclerView);
    }
    // Builds the message from the resource name of the ID that id held when the block was left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
