/*
 * Holds typed references to R.layout.item_product_item: a FrameLayout root with a name text, a
 * price text and an image above them. The ids use underscores and the fields use camel case, so
 * R.id.blocker_img becomes blockerImg, R.id.tv_name becomes tvName and R.id.tv_price becomes
 * tvPrice. bind checks the three ids in that order and throws a NullPointerException naming the
 * first one not found.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class ItemProductItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView blockerImg;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPrice;

  /**
   * Private, so every instance comes from bind with all three views present.
   */
  private ItemProductItemBinding(@NonNull FrameLayout rootView, @NonNull ImageView blockerImg,
      @NonNull TextView tvName, @NonNull TextView tvPrice) {
    this.rootView = rootView;
    this.blockerImg = blockerImg;
    this.tvName = tvName;
    this.tvPrice = tvPrice;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProductItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProductItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind sees this layout's root; attachToParent true then adds it
    // to parent, which must be non-null.
    View root = inflater.inflate(R.layout.item_product_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProductItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // On a null lookup control leaves this block with id naming the view that was not found.
    missingId: {
      id = R.id.blocker_img;
      ImageView blockerImg = ViewBindings.findChildViewById(rootView, id);
      if (blockerImg == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_price;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; another root type throws ClassCastException here.
      return new ItemProductItemBinding((FrameLayout) rootView, blockerImg, tvName, tvPrice);
    }
    // If only tv_price is missing, blocker_img and tv_name pass, id holds R.id.tv_price, and the
    // message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
