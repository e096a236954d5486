/*
 * Binds the product-synonyms list layout, exposing seven named children of a ConstraintLayout root
 * as public final fields. inflate creates the tree from R.layout.activity_voice_product_synonyms
 * and passes its root to bind. bind looks up each child by id in declaration order and either
 * returns a binding or throws an error naming the first absent id. The private constructor sets
 * every field once, so a binding that exists always holds all seven views.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.lorvabex.evotor.restaurant.R;

public final class ActivityVoiceProductSynonymsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonAddProduct;

  @NonNull
  public final MaterialButton buttonClose;

  @NonNull
  public final LinearLayout layoutActions;

  @NonNull
  public final RecyclerView recyclerSynonymItems;

  @NonNull
  public final TextView textDescription;

  @NonNull
  public final TextView textEmptyState;

  @NonNull
  public final TextView textTitle;

  private ActivityVoiceProductSynonymsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonAddProduct, @NonNull MaterialButton buttonClose,
      @NonNull LinearLayout layoutActions, @NonNull RecyclerView recyclerSynonymItems,
      @NonNull TextView textDescription, @NonNull TextView textEmptyState,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonAddProduct = buttonAddProduct;
    this.buttonClose = buttonClose;
    this.layoutActions = layoutActions;
    this.recyclerSynonymItems = recyclerSynonymItems;
    this.textDescription = textDescription;
    this.textEmptyState = textEmptyState;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceProductSynonymsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceProductSynonymsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added below when requested, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_voice_product_synonyms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceProductSynonymsBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.buttonAddProduct;
      // findChildViewById searches every descendant of the root, but not the root itself, and
      // casts the result to the variable's type; a view that has this id but a different class
      // throws ClassCastException here instead of the missing-view error.
      MaterialButton buttonAddProduct = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddProduct == null) {
        break missingId;
      }

      id = R.id.buttonClose;
      MaterialButton buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.layoutActions;
      // layoutActions must be a LinearLayout in the layout; any other ViewGroup with this id fails
      // at the cast on assignment.
      LinearLayout layoutActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutActions == null) {
        break missingId;
      }

      id = R.id.recyclerSynonymItems;
      RecyclerView recyclerSynonymItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerSynonymItems == null) {
        break missingId;
      }

      id = R.id.textDescription;
      TextView textDescription = ViewBindings.findChildViewById(rootView, id);
      if (textDescription == null) {
        break missingId;
      }

      id = R.id.textEmptyState;
      TextView textEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyState == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast throws ClassCastException if bind was given a root of another
      // type.
      return new ActivityVoiceProductSynonymsBinding((ConstraintLayout) rootView, buttonAddProduct,
          buttonClose, layoutActions, recyclerSynonymItems, textDescription, textEmptyState,
          textTitle);
    }
    // Only the first failure is reported: if textEmptyState and textTitle are both missing, the
    // block exits at textEmptyState's check and the message names that id in package:type/entry
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
