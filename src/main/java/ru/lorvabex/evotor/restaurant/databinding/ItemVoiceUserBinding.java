/*
 * Wraps a user row inflated from item_voice_user and exposes its ConstraintLayout root, the name
 * text and the admin badge text. Both inflate overloads hand the inflated root to bind, and bind
 * is also the entry point for a view inflated elsewhere. The badge is a required child just like
 * the name: bind always looks it up, so the row layout must contain it for binding to succeed.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class ItemVoiceUserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView textAdminBadge;

  @NonNull
  public final TextView textUserName;

  private ItemVoiceUserBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView textAdminBadge, @NonNull TextView textUserName) {
    this.rootView = rootView;
    this.textAdminBadge = textAdminBadge;
    this.textUserName = textUserName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVoiceUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVoiceUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_voice_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVoiceUserBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.textAdminBadge;
      TextView textAdminBadge = ViewBindings.findChildViewById(rootView, id);
      if (textAdminBadge == null) {
        break missingId;
      }

      id = R.id.textUserName;
      TextView textUserName = ViewBindings.findChildViewById(rootView, id);
      if (textUserName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound view is not a ConstraintLayout, even after
      // both children were found.
      return new ItemVoiceUserBinding((ConstraintLayout) rootView, textAdminBadge, textUserName);
    }
    // Example: if textAdminBadge is found but textUserName is not, id still holds
    // R.id.textUserName, so the message names that entry in the form package:id/textUserName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
