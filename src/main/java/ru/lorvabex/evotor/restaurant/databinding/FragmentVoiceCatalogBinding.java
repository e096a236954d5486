/*
 * Gives typed access to four views of the fragment_voice_catalog layout, whose root is a
 * ConstraintLayout. Both inflate methods end in bind, which looks the children up by id in
 * declaration order and constructs the binding only when all four are found. Otherwise bind throws
 * a NullPointerException naming the first view that is absent.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentVoiceCatalogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout animationOverlay;

  @NonNull
  public final MaterialButton buttonGoToOrder;

  @NonNull
  public final RecyclerView rvCatalog;

  @NonNull
  public final TextView textScreenTitle;

  /**
   * Called only by bind, once every lookup has returned a non-null view.
   */
  private FragmentVoiceCatalogBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout animationOverlay, @NonNull MaterialButton buttonGoToOrder,
      @NonNull RecyclerView rvCatalog, @NonNull TextView textScreenTitle) {
    this.rootView = rootView;
    this.animationOverlay = animationOverlay;
    this.buttonGoToOrder = buttonGoToOrder;
    this.rvCatalog = rvCatalog;
    this.textScreenTitle = textScreenTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVoiceCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it; parent
   * is still passed to the inflater so the root gets layout parameters for that container.
   */
  @NonNull
  public static FragmentVoiceCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_voice_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVoiceCatalogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still holding that view's id. For example, if
    // animationOverlay and buttonGoToOrder are found but rvCatalog is not, the error names
    // rvCatalog and textScreenTitle is not checked.
    missingId: {
      id = R.id.animationOverlay;
      FrameLayout animationOverlay = ViewBindings.findChildViewById(rootView, id);
      if (animationOverlay == null) {
        break missingId;
      }

      id = R.id.buttonGoToOrder;
      MaterialButton buttonGoToOrder = ViewBindings.findChildViewById(rootView, id);
      if (buttonGoToOrder == null) {
        break missingId;
      }

      id = R.id.rvCatalog;
      RecyclerView rvCatalog = ViewBindings.findChildViewById(rootView, id);
      if (rvCatalog == null) {
        break missingId;
      }

      id = R.id.textScreenTitle;
      TextView textScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (textScreenTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a ConstraintLayout.
      return new FragmentVoiceCatalogBinding((ConstraintLayout) rootView, animationOverlay,
          buttonGoToOrder, rvCatalog, textScreenTitle);
    }
    // Resolves the failed id to its resource name so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
