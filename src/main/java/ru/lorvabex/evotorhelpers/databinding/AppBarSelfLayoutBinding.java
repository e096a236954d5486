/*
 * Binds the app bar layout: inflate builds the view tree from app_bar_self_layout and hands its
 * root to bind. bind finds the toolbar and the included content block and wraps them in one
 * immutable holder. The content block is bound through ContentSelfLayoutBinding, so that block's
 * own four views are checked as part of this bind. Callers display getRoot() and reach the
 * children through the public fields.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class AppBarSelfLayoutBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ContentSelfLayoutBinding contentSelfLayout;

  @NonNull
  public final Toolbar toolbar;

  private AppBarSelfLayoutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ContentSelfLayoutBinding contentSelfLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.contentSelfLayout = contentSelfLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarSelfLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppBarSelfLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets parent supply layout params, and it returns
    // the new root rather than parent, which is what bind needs. Attaching is then done by hand,
    // so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.app_bar_self_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppBarSelfLayoutBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.contentSelfLayout;
      View contentSelfLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentSelfLayout == null) {
        break missingId;
      }
      // If a view inside the included block is missing, the nested bind throws with that block's
      // id before toolbar is ever checked.
      ContentSelfLayoutBinding binding_contentSelfLayout = ContentSelfLayoutBinding.bind(contentSelfLayout);

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new AppBarSelfLayoutBinding((CoordinatorLayout) rootView, binding_contentSelfLayout,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
