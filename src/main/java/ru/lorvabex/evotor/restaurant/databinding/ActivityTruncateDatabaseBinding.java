/*
 * Wraps the inflated truncate-database layout in an object whose public final fields hold ten
 * named child views, so callers reach them without their own lookups. inflate builds the view tree
 * from R.layout.activity_truncate_database and hands its root to bind. bind looks up each child by
 * id in a fixed order, then either builds the binding or throws an error naming the first id it
 * could not find. The root must be a ConstraintLayout, because bind casts it. Instances come only
 * from bind, since the constructor is private.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class ActivityTruncateDatabaseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonCancel;

  @NonNull
  public final AppCompatButton buttonDone;

  @NonNull
  public final TextView deleteOrdersText;

  /**
   * descriptionGroup and progressGroup are ConstraintLayout Groups, which set the visibility of
   * the views they reference all at once rather than holding those views as children.
   */
  @NonNull
  public final Group descriptionGroup;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final TextView percentageText;

  @NonNull
  public final TextView periodTextView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Group progressGroup;

  @NonNull
  public final TextView titleTv;

  /**
   * Only stores references: bind has checked every argument for null before it calls this.
   */
  private ActivityTruncateDatabaseBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonCancel, @NonNull AppCompatButton buttonDone,
      @NonNull TextView deleteOrdersText, @NonNull Group descriptionGroup,
      @NonNull TextView descriptionTextView, @NonNull TextView percentageText,
      @NonNull TextView periodTextView, @NonNull ProgressBar progressBar,
      @NonNull Group progressGroup, @NonNull TextView titleTv) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDone = buttonDone;
    this.deleteOrdersText = deleteOrdersText;
    this.descriptionGroup = descriptionGroup;
    this.descriptionTextView = descriptionTextView;
    this.percentageText = percentageText;
    this.periodTextView = periodTextView;
    this.progressBar = progressBar;
    this.progressGroup = progressGroup;
    this.titleTv = titleTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTruncateDatabaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTruncateDatabaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached even when attachToParent is true; parent only supplies
    // layout params here, and the add happens below, so parent must be non-null when
    // attachToParent is true or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_truncate_database, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTruncateDatabaseBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      // The buttonCancel and buttonDone ids come from ru.lorvabex.evotor.restaurant.android.R,
      // while the other eight come from this module's R; the inflated layout must carry views
      // under those exact ids.
      id = ru.lorvabex.evotor.restaurant.android.R.id.buttonCancel;
      // findChildViewById searches the descendants of rootView but not rootView itself, so an id
      // set on the root view is never found here.
      AppCompatButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.buttonDone;
      AppCompatButton buttonDone = ViewBindings.findChildViewById(rootView, id);
      if (buttonDone == null) {
        break missingId;
      }

      id = R.id.deleteOrdersText;
      TextView deleteOrdersText = ViewBindings.findChildViewById(rootView, id);
      if (deleteOrdersText == null) {
        break missingId;
      }

      id = R.id.descriptionGroup;
      Group descriptionGroup = ViewBindings.findChildViewById(rootView, id);
      if (descriptionGroup == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.percentageText;
      TextView percentageText = ViewBindings.findChildViewById(rootView, id);
      if (percentageText == null) {
        break missingId;
      }

      id = R.id.periodTextView;
      TextView periodTextView = ViewBindings.findChildViewById(rootView, id);
      if (periodTextView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressGroup;
      Group progressGroup = ViewBindings.findChildViewById(rootView, id);
      if (progressGroup == null) {
        break missingId;
      }

      id = R.id.title_tv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      // The ConstraintLayout cast throws ClassCastException if the root has another type, even
      // after all ten children were found.
      return new ActivityTruncateDatabaseBinding((ConstraintLayout) rootView, buttonCancel,
          buttonDone, deleteOrdersText, descriptionGroup, descriptionTextView, percentageText,
          periodTextView, progressBar, progressGroup, titleTv);
    }
    // The checks run in order and exit at the first failure, so id holds the first missing view;
    // for example, if both percentageText and titleTv are absent, the message names
    // percentageText. getResourceName gives the full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
