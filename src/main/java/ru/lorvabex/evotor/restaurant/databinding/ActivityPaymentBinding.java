/*
 * Holds typed references to the views of R.layout.activity_payment: a QR image, a progress bar,
 * title, description and total texts, a success close button, an error block with its own image,
 * text and button layout, and a close frame. inflate always goes through bind, and bind checks all
 * eleven child ids in a fixed order before building the object. The first id that is not found
 * stops the chain and is reported by name in a NullPointerException, so a later missing view is
 * only reported once the earlier ones exist.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class ActivityPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCloseSuccessful;

  @NonNull
  public final LinearLayout buttonErrorLayout;

  @NonNull
  public final FrameLayout closeFl;

  @NonNull
  public final TextView descriptionTv;

  @NonNull
  public final TextView errorDescriptionTv;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final ImageView imageQR;

  @NonNull
  public final ImageView imgError;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView titleTv;

  @NonNull
  public final TextView tvTotall;

  /**
   * Private, so instances come only from bind, after every lookup has returned a view.
   */
  private ActivityPaymentBinding(@NonNull LinearLayout rootView, @NonNull Button buttonCloseSuccessful, @NonNull LinearLayout buttonErrorLayout, @NonNull FrameLayout closeFl, @NonNull TextView descriptionTv, @NonNull TextView errorDescriptionTv, @NonNull LinearLayout errorLayout, @NonNull ImageView imageQR, @NonNull ImageView imgError, @NonNull ProgressBar progressBar, @NonNull TextView titleTv, @NonNull TextView tvTotall) {
    this.rootView = rootView;
    this.buttonCloseSuccessful = buttonCloseSuccessful;
    this.buttonErrorLayout = buttonErrorLayout;
    this.closeFl = closeFl;
    this.descriptionTv = descriptionTv;
    this.errorDescriptionTv = errorDescriptionTv;
    this.errorLayout = errorLayout;
    this.imageQR = imageQR;
    this.imgError = imgError;
    this.progressBar = progressBar;
    this.titleTv = titleTv;
    this.tvTotall = tvTotall;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root gets no LayoutParams from a container and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so bind always receives the layout's own root; when attachToParent is
    // true the root is added afterwards, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the constructor call and leaves id set to the view
    // that was not found.
    missingId: {
      id = R.id.buttonCloseSuccessful;
      Button buttonCloseSuccessful = ViewBindings.findChildViewById(rootView, id);
      if (buttonCloseSuccessful == null) {
        break missingId;
      }

      id = R.id.buttonErrorLayout;
      LinearLayout buttonErrorLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonErrorLayout == null) {
        break missingId;
      }

      id = R.id.closeFl;
      FrameLayout closeFl = ViewBindings.findChildViewById(rootView, id);
      if (closeFl == null) {
        break missingId;
      }

      id = R.id.descriptionTv;
      TextView descriptionTv = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTv == null) {
        break missingId;
      }

      id = R.id.errorDescriptionTv;
      TextView errorDescriptionTv = ViewBindings.findChildViewById(rootView, id);
      if (errorDescriptionTv == null) {
        break missingId;
      }

      id = R.id.errorLayout;
      LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.imageQR;
      ImageView imageQR = ViewBindings.findChildViewById(rootView, id);
      if (imageQR == null) {
        break missingId;
      }

      id = R.id.imgError;
      ImageView imgError = ViewBindings.findChildViewById(rootView, id);
      if (imgError == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.titleTv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      id = R.id.tvTotall;
      TextView tvTotall = ViewBindings.findChildViewById(rootView, id);
      if (tvTotall == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; otherwise a ClassCastException is thrown
      // instead of the missing-id error.
      return new ActivityPaymentBinding((LinearLayout) rootView, buttonCloseSuccessful, buttonErrorLayout, closeFl, descriptionTv, errorDescriptionTv, errorLayout, imageQR, imgError, progressBar, titleTv, tvTotall);
    }
    // If imageQR is missing, the six lookups before it succeed, id still holds R.id.imageQR at the
    // break, and the message names that resource; if both imageQR and tvTotall are missing, only
    // imageQR is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
