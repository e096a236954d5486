/*
 * Holds typed references to a synonym-value card inflated from item_voice_synonym_value: the card
 * root, its delete button and its value text. Callers can inflate the layout through either
 * inflate overload, both of which end in bind, or they can pass an already inflated view straight
 * to bind. bind checks every required child before building the object, so a returned instance
 * never holds a null view. If the view does not match the layout, bind throws a
 * NullPointerException or a ClassCastException.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.lorvabex.evotor.restaurant.R;

public final class ItemVoiceSynonymValueBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton buttonDeleteSynonym;

  @NonNull
  public final TextView textSynonymValue;

  private ItemVoiceSynonymValueBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageButton buttonDeleteSynonym, @NonNull TextView textSynonymValue) {
    this.rootView = rootView;
    this.buttonDeleteSynonym = buttonDeleteSynonym;
    this.textSynonymValue = textSynonymValue;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVoiceSynonymValueBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into LayoutParams, and the view
    // stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVoiceSynonymValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that LayoutParams come from it. Attaching is done separately
    // below, so bind always receives the layout's root rather than the parent.
    View root = inflater.inflate(R.layout.item_voice_synonym_value, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this call fails with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVoiceSynonymValueBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.buttonDeleteSynonym;
      ImageButton buttonDeleteSynonym = ViewBindings.findChildViewById(rootView, id);
      if (buttonDeleteSynonym == null) {
        break missingId;
      }

      id = R.id.textSynonymValue;
      TextView textSynonymValue = ViewBindings.findChildViewById(rootView, id);
      if (textSynonymValue == null) {
        break missingId;
      }

      return new ItemVoiceSynonymValueBinding((MaterialCardView) rootView, buttonDeleteSynonym,
          textSynonymValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
