/*
 * Binds activity_select_mark: cancel and done buttons with their container, a ListView, an
 * included search toolbar and a TextView, under a LinearLayout root. bind resolves the six
 * children in a fixed order and throws a NullPointerException naming the first id it cannot find.
 * The toolbar include is bound through ToolbarSearchBinding.bind as soon as it is found, before
 * tvMark is looked up.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ActivitySelectMarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton buttonCancel;

  @NonNull
  public final AppCompatButton buttonDone;

  @NonNull
  public final LinearLayout buttonsLl;

  @NonNull
  public final ListView listView;

  /**
   * Nested binding for the included toolbar, giving access to its children.
   */
  @NonNull
  public final ToolbarSearchBinding toolbarSearch;

  @NonNull
  public final TextView tvMark;

  private ActivitySelectMarkBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton buttonCancel, @NonNull AppCompatButton buttonDone,
      @NonNull LinearLayout buttonsLl, @NonNull ListView listView,
      @NonNull ToolbarSearchBinding toolbarSearch, @NonNull TextView tvMark) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDone = buttonDone;
    this.buttonsLl = buttonsLl;
    this.listView = listView;
    this.toolbarSearch = toolbarSearch;
    this.tvMark = tvMark;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectMarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectMarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and attached by hand afterwards, so bind receives the layout itself.
    View root = inflater.inflate(R.layout.activity_select_mark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectMarkBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is overwritten before each lookup, so a break leaves it naming the view just searched
    // for.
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

      // The resource id is list_view, while the field is listView.
      id = R.id.list_view;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.toolbar_search;
      View toolbarSearch = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSearch == null) {
        break missingId;
      }
      // The include is bound before tvMark is checked, so a toolbar failure is reported even if
      // tvMark is also missing.
      ToolbarSearchBinding binding_toolbarSearch = ToolbarSearchBinding.bind(toolbarSearch);

      id = R.id.tvMark;
      TextView tvMark = ViewBindings.findChildViewById(rootView, id);
      if (tvMark == null) {
        break missingId;
      }

      // All lookups have succeeded here; the root cast still requires a LinearLayout.
      return new ActivitySelectMarkBinding((LinearLayout) rootView, buttonCancel, buttonDone,
          buttonsLl, listView, binding_toolbarSearch, tvMark);
    }
    // Converts the failed id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
