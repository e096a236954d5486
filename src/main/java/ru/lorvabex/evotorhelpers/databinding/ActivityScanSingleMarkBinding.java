/*
 * Binds activity_scan_single_mark: a cancel TextView and an included layout bound as
 * ItemMarkedPositionFullBinding, under a LinearLayout root. bind checks both ids in order and
 * throws a NullPointerException naming the first missing one. It binds the include only after that
 * view has been found.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ActivityScanSingleMarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buttonCancel;

  /**
   * Nested binding for the included position layout rather than its bare view.
   */
  @NonNull
  public final ItemMarkedPositionFullBinding positionLayout;

  private ActivityScanSingleMarkBinding(@NonNull LinearLayout rootView,
      @NonNull TextView buttonCancel, @NonNull ItemMarkedPositionFullBinding positionLayout) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.positionLayout = positionLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanSingleMarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanSingleMarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, then attached below when requested, so bind always receives the
    // inflated root.
    View root = inflater.inflate(R.layout.activity_scan_single_mark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanSingleMarkBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.buttonCancel;
      TextView buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      // The resource id uses an underscore (position_layout), while the field is positionLayout.
      id = R.id.position_layout;
      View positionLayout = ViewBindings.findChildViewById(rootView, id);
      if (positionLayout == null) {
        break missingId;
      }
      // Exceptions raised inside ItemMarkedPositionFullBinding.bind propagate out of this method
      // unchanged.
      ItemMarkedPositionFullBinding binding_positionLayout = ItemMarkedPositionFullBinding.bind(positionLayout);

      return new ActivityScanSingleMarkBinding((LinearLayout) rootView, buttonCancel,
          binding_positionLayout);
    }
    // Reached only through a break; id names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
