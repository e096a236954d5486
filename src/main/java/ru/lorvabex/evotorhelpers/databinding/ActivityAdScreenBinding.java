/*
 * Holds typed references to the views of the activity_ad_screen layout so callers avoid repeated
 * findViewById calls. inflate builds the view tree and hands it to bind. bind looks up each
 * required child by id and stops at the first one not found, throwing with that id's resource
 * name. The root serves as both rootView and the info field, so it must be a ConstraintLayout or
 * the casts fail with ClassCastException.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ActivityAdScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView hideButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ConstraintLayout info;

  @NonNull
  public final LinearLayout layoutTitle;

  @NonNull
  public final TextView supportTextTv;

  @NonNull
  public final TextView textViewSubtitle;

  @NonNull
  public final TextView textViewTitle;

  /**
   * Private, so instances come only from bind, which sets every field only after all lookups
   * succeed.
   */
  private ActivityAdScreenBinding(@NonNull ConstraintLayout rootView, @NonNull TextView hideButton,
      @NonNull ImageView imageView, @NonNull ConstraintLayout info,
      @NonNull LinearLayout layoutTitle, @NonNull TextView supportTextTv,
      @NonNull TextView textViewSubtitle, @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.hideButton = hideButton;
    this.imageView = imageView;
    this.info = info;
    this.layoutTitle = layoutTitle;
    this.supportTextTv = supportTextTv;
    this.textViewSubtitle = textViewSubtitle;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout parameters on the XML root are not resolved against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false and attaches by hand below. This way bind receives
    // the inflated root rather than the parent, which inflate returns when it attaches.
    View root = inflater.inflate(R.layout.activity_ad_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id first. Breaking out of this labeled block leaves id pointing at
    // the missing view, which the error message at the end reports.
    missingId: {
      id = R.id.hideButton;
      TextView hideButton = ViewBindings.findChildViewById(rootView, id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // No lookup here: the root view itself is used as the info view, so this step cannot fail
      // with a missing id.
      ConstraintLayout info = (ConstraintLayout) rootView;

      id = R.id.layoutTitle;
      LinearLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = R.id.supportTextTv;
      TextView supportTextTv = ViewBindings.findChildViewById(rootView, id);
      if (supportTextTv == null) {
        break missingId;
      }

      id = R.id.textViewSubtitle;
      TextView textViewSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubtitle == null) {
        break missingId;
      }

      id = R.id.textViewTitle;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      return new ActivityAdScreenBinding((ConstraintLayout) rootView, hideButton, imageView, info,
          layoutTitle, supportTextTv, textViewSubtitle, textViewTitle);
    }
    // Reached only when a required child is missing; getResourceName turns the numeric id into its
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
