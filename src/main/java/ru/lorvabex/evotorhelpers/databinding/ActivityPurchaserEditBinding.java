/*
 * Gives typed access to the views of activity_purchaser_edit: cancel, remove and save buttons, a
 * ViewPager2 and a TabLayout, under a LinearLayout root. inflate passes the new tree to bind. bind
 * finds each child by id in a fixed order and throws a NullPointerException naming the first id it
 * cannot find. An instance is built only when all five lookups succeed.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import ru.lorvabex.evotorhelpers.R;

public final class ActivityPurchaserEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final AppCompatButton buttonRemove;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final Button saveBtn;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * Only bind calls this, after every lookup has succeeded.
   */
  private ActivityPurchaserEditBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonCancel, @NonNull AppCompatButton buttonRemove,
      @NonNull ViewPager2 pager, @NonNull Button saveBtn, @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonRemove = buttonRemove;
    this.pager = pager;
    this.saveBtn = saveBtn;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPurchaserEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPurchaserEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached during inflation, so the view passed to bind is the inflated layout;
    // attaching, when asked, happens on the next lines.
    View root = inflater.inflate(R.layout.activity_purchaser_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPurchaserEditBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is updated before each lookup, so after a break it names the view that was not found.
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonRemove;
      AppCompatButton buttonRemove = ViewBindings.findChildViewById(rootView, id);
      if (buttonRemove == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // These resource ids use underscores (save_btn, tab_layout), while the fields are saveBtn
      // and tabLayout; search by the id name when renaming.
      id = R.id.save_btn;
      Button saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type fails here with ClassCastException.
      return new ActivityPurchaserEditBinding((LinearLayout) rootView, buttonCancel, buttonRemove,
          pager, saveBtn, tabLayout);
    }
    // Reached only through a break, so id holds the id of the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
