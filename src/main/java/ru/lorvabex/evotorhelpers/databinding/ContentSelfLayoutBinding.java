/*
 * Binds the content layout: inflate builds the tree from content_self_layout and passes the root
 * to bind. bind looks up two buttons, a frame container and a navigation row, and stores them with
 * the ConstraintLayout root. The result is immutable and also serves as the nested content block
 * of AppBarSelfLayoutBinding. Lookups run in field order and stop at the first absent view.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ContentSelfLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonLabel;

  @NonNull
  public final Button buttonViewSettings;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final LinearLayout layoutNavigation;

  private ContentSelfLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonLabel,
      @NonNull Button buttonViewSettings, @NonNull FrameLayout container,
      @NonNull LinearLayout layoutNavigation) {
    this.rootView = rootView;
    this.buttonLabel = buttonLabel;
    this.buttonViewSettings = buttonViewSettings;
    this.container = container;
    this.layoutNavigation = layoutNavigation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentSelfLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentSelfLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Setting attach to false makes the inflater return the layout root rather than parent. The
    // manual addView then attaches it, which needs a non-null parent.
    View root = inflater.inflate(R.layout.content_self_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentSelfLayoutBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // Each step assigns id before its lookup, so on break the message names exactly the failing
    // view. For example, if buttonLabel and buttonViewSettings are found but container is absent,
    // id is R.id.container and the exception reads Missing required view with ID: followed by a
    // name of the form package:id/container.
    missingId: {
      id = R.id.buttonLabel;
      Button buttonLabel = ViewBindings.findChildViewById(rootView, id);
      if (buttonLabel == null) {
        break missingId;
      }

      id = R.id.buttonViewSettings;
      Button buttonViewSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonViewSettings == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.layoutNavigation;
      LinearLayout layoutNavigation = ViewBindings.findChildViewById(rootView, id);
      if (layoutNavigation == null) {
        break missingId;
      }

      return new ContentSelfLayoutBinding((ConstraintLayout) rootView, buttonLabel,
          buttonViewSettings, container, layoutNavigation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
