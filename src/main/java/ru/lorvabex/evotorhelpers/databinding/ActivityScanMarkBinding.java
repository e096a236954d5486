/*
 * Binds the activity_scan_mark layout: two buttons, their LinearLayout container, a RecyclerView
 * and an included search toolbar, under a LinearLayout root. bind looks up each child in order and
 * throws a NullPointerException naming the first missing id. The included toolbar is then bound
 * through ToolbarSearchBinding.bind, so the toolbar's own views are resolved there.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ActivityScanMarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton buttonCancel;

  @NonNull
  public final AppCompatButton buttonDone;

  @NonNull
  public final LinearLayout buttonsLl;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * A nested binding rather than a plain view, giving access to the included toolbar's children.
   */
  @NonNull
  public final ToolbarSearchBinding toolbarSearch;

  private ActivityScanMarkBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton buttonCancel, @NonNull AppCompatButton buttonDone,
      @NonNull LinearLayout buttonsLl, @NonNull RecyclerView recyclerView,
      @NonNull ToolbarSearchBinding toolbarSearch) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDone = buttonDone;
    this.buttonsLl = buttonsLl;
    this.recyclerView = recyclerView;
    this.toolbarSearch = toolbarSearch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanMarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanMarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so bind sees the layout's own root, then attaches afterwards if asked.
    View root = inflater.inflate(R.layout.activity_scan_mark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanMarkBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Breaking out of this block skips construction and goes to the error at the end, with id
    // still holding the id just looked up.
    missingId: {
      id = R.id.buttonCancel;
      AppCompatButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonDone;
      AppCompatButton buttonDone = ViewBindings.findChildViewById(rootView, id);
      if (buttonDone == null) {
        break missingId;
      }

      id = R.id.buttons_ll;
      LinearLayout buttonsLl = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLl == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar_search;
      // Looked up as a plain View because the include is bound separately in the next step.
      View toolbarSearch = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSearch == null) {
        break missingId;
      }
      // Any exception from ToolbarSearchBinding.bind propagates from here and stops this bind as
      // well.
      ToolbarSearchBinding binding_toolbarSearch = ToolbarSearchBinding.bind(toolbarSearch);

      return new ActivityScanMarkBinding((LinearLayout) rootView, buttonCancel, buttonDone,
          buttonsLl, recyclerView, binding_toolbarSearch);
    }
    // Converts the numeric id of the failed lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
