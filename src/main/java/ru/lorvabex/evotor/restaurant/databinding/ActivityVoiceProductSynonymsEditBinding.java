/*
 * Binds the product-synonyms edit layout, exposing eleven named children of a ConstraintLayout
 * root, among them two floating action buttons and a synonym list. inflate creates the tree from
 * R.layout.activity_voice_product_synonyms_edit and hands the root to bind. bind resolves each
 * child by id in declaration order and either builds the binding or throws an error naming the
 * first missing id. Six of its ids (buttonClose, layoutActions, recyclerSynonymItems,
 * textDescription, textEmptyState, textTitle) are the same R.id values the list binding uses.
 * Lookups are scoped to the given root, so the two layouts do not clash.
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.lorvabex.evotor.restaurant.R;

public final class ActivityVoiceProductSynonymsEditBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * buttonAddSynonym and buttonDictateSynonym are FloatingActionButtons, while buttonClose and
   * buttonSave are MaterialButtons; bind enforces these types through the casts on assignment.
   */
  @NonNull
  public final FloatingActionButton buttonAddSynonym;

  @NonNull
  public final MaterialButton buttonClose;

  @NonNull
  public final FloatingActionButton buttonDictateSynonym;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final LinearLayout layoutActions;

  @NonNull
  public final RecyclerView recyclerSynonymItems;

  @NonNull
  public final TextView textDescription;

  @NonNull
  public final TextView textEmptyState;

  @NonNull
  public final TextView textHint;

  @NonNull
  public final TextView textSynonymsLabel;

  @NonNull
  public final TextView textTitle;

  /**
   * Only stores references; bind reaches this only after all eleven lookups have returned
   * non-null.
   */
  private ActivityVoiceProductSynonymsEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton buttonAddSynonym, @NonNull MaterialButton buttonClose,
      @NonNull FloatingActionButton buttonDictateSynonym, @NonNull MaterialButton buttonSave,
      @NonNull LinearLayout layoutActions, @NonNull RecyclerView recyclerSynonymItems,
      @NonNull TextView textDescription, @NonNull TextView textEmptyState,
      @NonNull TextView textHint, @NonNull TextView textSynonymsLabel,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonAddSynonym = buttonAddSynonym;
    this.buttonClose = buttonClose;
    this.buttonDictateSynonym = buttonDictateSynonym;
    this.buttonSave = buttonSave;
    this.layoutActions = layoutActions;
    this.recyclerSynonymItems = recyclerSynonymItems;
    this.textDescription = textDescription;
    this.textEmptyState = textEmptyState;
    this.textHint = textHint;
    this.textSynonymsLabel = textSynonymsLabel;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceProductSynonymsEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceProductSynonymsEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added below when requested, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_voice_product_synonyms_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceProductSynonymsEditBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.buttonAddSynonym;
      // findChildViewById searches the root's descendants at any depth, but not the root itself; a
      // view with this id but another class throws ClassCastException here instead of the
      // missing-view error.
      FloatingActionButton buttonAddSynonym = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddSynonym == null) {
        break missingId;
      }

      // This is the same R.id.buttonClose as in the list layout; only the view found under this
      // root is bound.
      id = R.id.buttonClose;
      MaterialButton buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.buttonDictateSynonym;
      FloatingActionButton buttonDictateSynonym = ViewBindings.findChildViewById(rootView, id);
      if (buttonDictateSynonym == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.layoutActions;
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

      id = R.id.textHint;
      TextView textHint = ViewBindings.findChildViewById(rootView, id);
      if (textHint == null) {
        break missingId;
      }

      id = R.id.textSynonymsLabel;
      TextView textSynonymsLabel = ViewBindings.findChildViewById(rootView, id);
      if (textSynonymsLabel == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast throws ClassCastException if bind was given a root of another
      // type.
      return new ActivityVoiceProductSynonymsEditBinding((ConstraintLayout) rootView,
          buttonAddSynonym, buttonClose, buttonDictateSynonym, buttonSave, layoutActions,
          recyclerSynonymItems, textDescription, textEmptyState, textHint, textSynonymsLabel,
          textTitle);
    }
    // The message names only the first failure in lookup order: if both buttonSave and textHint
    // are missing, id still holds R.id.buttonSave when the block exits, so getResourceName reports
    // that view's full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
