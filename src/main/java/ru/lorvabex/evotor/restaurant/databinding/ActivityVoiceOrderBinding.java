/*
 * Binds the voice-order layout, whose root is itself a FragmentContainerView, so one view serves
 * as both the root and voiceOrderContainer. inflate builds the tree from
 * R.layout.activity_voice_order, and bind checks and casts that root.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import ru.lorvabex.evotor.restaurant.R;

public final class ActivityVoiceOrderBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView voiceOrderContainer;

  private ActivityVoiceOrderBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView voiceOrderContainer) {
    this.rootView = rootView;
    this.voiceOrderContainer = voiceOrderContainer;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added below when requested, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_voice_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceOrderBinding bind(@NonNull View rootView) {
    // No child lookup runs here, so this is the only check; a root that is not a
    // FragmentContainerView fails later at the cast with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields end up pointing to the same object as the root.
    FragmentContainerView voiceOrderContainer = (FragmentContainerView) rootView;

    return new ActivityVoiceOrderBinding((FragmentContainerView) rootView, voiceOrderContainer);
  }
}
