/*
 * Gives typed access to three text views of the row_link layout: cleanTv, descriptionTv and
 * titleTv. inflate inflates the layout without attaching it, attaches it only when attachToParent
 * is true, and returns bind's result. bind looks the views up in that order and stops at the first
 * one not found, throwing a NullPointerException with that ID's resource name.
 */
package ru.lorvabex.helpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.helpers.R;

/**
 * Holds the title, link and clear text views of row_link, with a LinearLayout root.
 */
public final class RowLinkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cleanTv;

  @NonNull
  public final TextView descriptionTv;

  @NonNull
  public final TextView titleTv;

  private RowLinkBinding(@NonNull LinearLayout rootView, @NonNull TextView cleanTv,
      @NonNull TextView descriptionTv, @NonNull TextView titleTv) {
    this.rootView = rootView;
    this.cleanTv = cleanTv;
    this.descriptionTv = descriptionTv;
    this.titleTv = titleTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes produce no layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; it is attached afterwards if requested.
    View root = inflater.inflate(R.layout.row_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLinkBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block, and id then still holds the ID being searched.
    missingId: {
      id = R.id.cleanTv;
      TextView cleanTv = ViewBindings.findChildViewById(rootView, id);
      if (cleanTv == null) {
        break missingId;
      }

      id = R.id.descriptionTv;
      TextView descriptionTv = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTv == null) {
        break missingId;
      }

      id = R.id.titleTv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the layout's root is not a LinearLayout.
      return new RowLinkBinding((LinearLayout) rootView, cleanTv, descriptionTv, titleTv);
    }
    // The failing ID's resource name, for example package:id/titleTv, is added to the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
