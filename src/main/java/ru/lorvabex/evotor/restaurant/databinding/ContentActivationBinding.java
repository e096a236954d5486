/*
 * Holds typed references to R.layout.content_activation: a FrameLayout root with a code field, a
 * start button and a loading frame. bind checks the three ids in order and fails on the first one
 * missing. DialogActivationBinding.bind also calls it on the container view it finds, so the same
 * checks run for the dialog layout.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class ContentActivationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonStart;

  @NonNull
  public final EditText editCode;

  @NonNull
  public final FrameLayout layoutLoading;

  /**
   * Private, so a binding only comes from bind after all three views are found.
   */
  private ContentActivationBinding(@NonNull FrameLayout rootView, @NonNull Button buttonStart, @NonNull EditText editCode, @NonNull FrameLayout layoutLoading) {
    this.rootView = rootView;
    this.buttonStart = buttonStart;
    this.editCode = editCode;
    this.layoutLoading = layoutLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; when attachToParent is true the root is added by hand, so parent must
    // be non-null then.
    View root = inflater.inflate(R.layout.content_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentActivationBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block with id set to it; reaching the constructor call
    // means all three were found.
    missingId: {
      id = R.id.buttonStart;
      Button buttonStart = ViewBindings.findChildViewById(rootView, id);
      if (buttonStart == null) {
        break missingId;
      }

      id = R.id.editCode;
      EditText editCode = ViewBindings.findChildViewById(rootView, id);
      if (editCode == null) {
        break missingId;
      }

      // R.id.layoutLoading is also used by activity_voice_setup; the search only covers views
      // under this rootView, so the view found is the one in this layout.
      id = R.id.layoutLoading;
      FrameLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      // The view passed in must be a FrameLayout, or the cast throws ClassCastException.
      return new ContentActivationBinding((FrameLayout) rootView, buttonStart, editCode, layoutLoading);
    }
    // If editCode is missing, buttonStart has already been found, id still holds R.id.editCode,
    // and its full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
